/*
 * Talks to a remote JSON HTTP API to log in, sign up, delete the account, list the data streams
 * the user may view and fetch recent glucose readings. Every request goes through call, which runs
 * synchronously on one shared OkHttpClient and turns any non-2xx status into an AuthException.
 * Login and signup save the returned token and user through AuthPrefs. The other requests read
 * that token back, so one of those must have succeeded first, and fetchLatest also needs an owner
 * id already selected in AuthPrefs.
 */
package com.sollano.lite

import android.content.Context

import com.sollano.lite.auth.AuthPrefs

import java.io.IOException

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONArray
import org.json.JSONObject

object AheadBackendClient {
    /**
     * One instance serves every request, so all calls share its connection pool.
     */
    private val client = OkHttpClient()
    // The system property ahead.backendUrl, when set, points the client at another server.
    private val BASE_URL: String get() = System.getProperty("ahead.backendUrl") ?: "https://backend.example"
    private val JSON = "application/json; charset=utf-8".toMediaType()

    data class AccessibleStream(val ownerId: String, val ownerEmail: String, val isSelf: Boolean)

    data class Entry(val sgv: Int, val timeMillis: Long)

    /**
     * Extends IOException, so callers that catch IOException also catch server rejections and the
     * local "Not logged in" checks.
     */
    class AuthException(message: String) : IOException(message)

    /**
     * Reads the body before checking the status so an error body can be parsed, and use closes the
     * response even when this throws. For example, a 401 with {"error":"Bad password"} throws
     * AuthException("Bad password"), while a 500 with a non-JSON body fails to parse, gives null
     * and throws "Request failed (500)".
     */
    private fun call(request: Request): String {
        client.newCall(request).execute().use { response ->
            val body = response.body?.string()
            if (!response.isSuccessful) {
                val msg = runCatching { JSONObject(body ?: "").optString("error") }
                    .getOrNull()
                    .takeIf { !it.isNullOrEmpty() }
                    ?: "Request failed (${response.code})"
                throw AuthException(msg)
            }
            return body ?: throw IOException("Empty response from server")
        }
    }

    fun fetchAccessibleStreams(context: Context): List<AccessibleStream> {
        val jwt = AuthPrefs.jwt(context) ?: throw AuthException("Not logged in")
        val request = Request.Builder()
            .url("$BASE_URL/api/shares/accessible")
            .addHeader("Authorization", "Bearer $jwt")
            .get()
            .build()
        // Expects a top-level array whose items each carry ownerId, ownerEmail and isSelf.
        val array = JSONArray(call(request))
        return (0 until array.length()).map {
            val o = array.getJSONObject(it)
            AccessibleStream(
                ownerId = o.getString("ownerId"),
                ownerEmail = o.getString("ownerEmail"),
                isSelf = o.getBoolean("isSelf")
            )
        }
    }

    fun fetchLatest(context: Context, count: Int): List<Entry> {
        val jwt = AuthPrefs.jwt(context) ?: throw AuthException("Not logged in")
        val ownerId = AuthPrefs.selectedOwnerId(context)
            ?: throw AuthException("No data stream selected")
        val request = Request.Builder()
            .url("$BASE_URL/api/readings?ownerId=$ownerId&count=$count")
            .addHeader("Authorization", "Bearer $jwt")
            .get()
            .build()
        val json = JSONObject(call(request))
        // Unlike the streams call, the readings come wrapped in an object under "entries", with
        // "date" as epoch milliseconds.
        val array = json.getJSONArray("entries")
        return (0 until array.length()).map {
            val o = array.getJSONObject(it)
            Entry(o.getInt("sgv"), o.getLong("date"))
        }
    }

    /**
     * isOwner falls back to false when the server leaves it out, but a missing token, user or
     * email throws before anything is saved.
     */
    private fun persistSession(context: Context, json: JSONObject) {
        val user = json.getJSONObject("user")
        AuthPrefs.saveSession(
            context,
            jwt = json.getString("token"),
            email = user.getString("email"),
            isOwner = user.optBoolean("isOwner", false)
        )
    }

    fun login(context: Context, email: String, password: String) {
        val json = JSONObject().apply {
            put("email", email)
            put("password", password)
        }
        val request = Request.Builder()
            .url("$BASE_URL/api/auth/login")
            .post(json.toString().toRequestBody(JSON))
            .build()
        persistSession(context, JSONObject(call(request)))
    }

    fun signup(context: Context, email: String, password: String) {
        val json = JSONObject().apply {
            put("email", email)
            put("password", password)
        }
        val request = Request.Builder()
            .url("$BASE_URL/api/auth/signup")
            .post(json.toString().toRequestBody(JSON))
            .build()
        persistSession(context, JSONObject(call(request)))
    }

    /**
     * The response body is discarded, so success only means a 2xx status, and the stored session
     * is left untouched here.
     */
    fun deleteAccount(context: Context, password: String) {
        val jwt = AuthPrefs.jwt(context) ?: throw AuthException("Not logged in")
        val json = JSONObject().apply { put("password", password) }
        val request = Request.Builder()
            .url("$BASE_URL/api/auth/account")
            .addHeader("Authorization", "Bearer $jwt")
            .delete(json.toString().toRequestBody(JSON))
            .build()
        call(request)
    }
}
