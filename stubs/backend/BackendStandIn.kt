// Stand-in for the app's backend server, which can't be had here. Tests and the start command run
// it in place of the real one: it keeps accounts, shares and readings in memory, seeded from
// backend-data.json, and serves only the calls AheadBackendClient makes.
package com.sollano.lite.stubs.backend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer

import java.io.InputStream
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.UUID
import java.util.concurrent.Executors

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class BackendStandIn private constructor(data: JSONObject) {
    private class Account(val id: String, val email: String, val password: String)

    private class Share(val ownerId: String, val viewerId: String)

    private class Reading(val sgv: Int, val timeMillis: Long)

    private class Reply(val status: Int, val body: Any)

    private class HttpError(val status: Int, override val message: String) : Exception(message)

    // Every field below is guarded by lock.
    private val lock = Any()
    private val accounts = mutableMapOf<String, Account>()
    private val shares = mutableListOf<Share>()
    private val readings = mutableMapOf<String, List<Reading>>()
    private val tokens = mutableMapOf<String, String>()

    private val executor = Executors.newCachedThreadPool()
    private val server: HttpServer

    val baseUrl: String

    init {
        // Reading times are stored as minutes before start, so the data is always fresh.
        val startMillis = System.currentTimeMillis()
        for (o in data.getJSONArray("accounts").objects()) {
            val account = Account(o.getString("id"), o.getString("email"), o.getString("password"))
            accounts[account.id] = account
        }
        for (o in data.getJSONArray("shares").objects()) {
            shares += Share(o.getString("ownerId"), o.getString("viewerId"))
        }
        val byOwner = data.getJSONObject("readings")
        for (ownerId in byOwner.keys()) {
            val rows = byOwner.getJSONArray(ownerId)
            readings[ownerId] = (0 until rows.length())
                .map { rows.getJSONArray(it) }
                .map { Reading(it.getInt(1), startMillis - it.getLong(0) * 60_000) }
                .sortedBy { it.timeMillis }
        }

        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.executor = executor
        server.createContext("/") { handle(it) }
        server.start()
        baseUrl = "http://127.0.0.1:${server.address.port}"
    }

    fun stop() {
        server.stop(0)
        executor.shutdown()
    }

    fun hasAccount(email: String): Boolean = synchronized(lock) { accountByEmail(email) != null }

    private fun handle(exchange: HttpExchange) {
        val reply = try {
            val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
            synchronized(lock) { route(exchange, body) }
        } catch (e: HttpError) {
            Reply(e.status, errorBody(e.message))
        } catch (e: JSONException) {
            Reply(400, errorBody("Malformed JSON body"))
        } catch (e: Exception) {
            Reply(500, errorBody(e.toString()))
        }
        try {
            val bytes = reply.body.toString().toByteArray()
            exchange.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
            exchange.sendResponseHeaders(reply.status, bytes.size.toLong())
            exchange.responseBody.write(bytes)
        } finally {
            exchange.close()
        }
    }

    private fun route(exchange: HttpExchange, body: String): Reply {
        fun on(method: String, action: () -> Reply): Reply {
            if (exchange.requestMethod != method) throw HttpError(405, "Method not allowed")
            return action()
        }

        val json by lazy { if (body.isBlank()) JSONObject() else JSONObject(body) }
        return when (exchange.requestURI.path) {
            "/api/auth/signup" -> on("POST") { signup(json) }
            "/api/auth/login" -> on("POST") { login(json) }
            "/api/auth/account" -> on("DELETE") { deleteAccount(callerOf(exchange), json) }
            "/api/shares/accessible" -> on("GET") { accessible(callerOf(exchange)) }
            "/api/readings" -> on("GET") { latest(callerOf(exchange), queryOf(exchange)) }
            else -> throw HttpError(404, "Not found")
        }
    }

    private fun signup(body: JSONObject): Reply {
        val email = body.optString("email").trim()
        val password = body.optString("password")
        if (email.isBlank() || password.isBlank()) {
            throw HttpError(400, "Email and password are required")
        }
        if (accountByEmail(email) != null) throw HttpError(409, "Email is already registered")
        val account = Account("user-${UUID.randomUUID()}", email, password)
        accounts[account.id] = account
        return session(account)
    }

    private fun login(body: JSONObject): Reply {
        val account = accountByEmail(body.optString("email").trim())
            ?.takeIf { it.password == body.optString("password") }
            ?: throw HttpError(401, "Invalid email or password")
        return session(account)
    }

    private fun deleteAccount(caller: Account, body: JSONObject): Reply {
        if (body.optString("password") != caller.password) {
            throw HttpError(401, "Incorrect password")
        }
        accounts.remove(caller.id)
        tokens.values.removeAll { it == caller.id }
        shares.removeAll { it.ownerId == caller.id || it.viewerId == caller.id }
        readings.remove(caller.id)
        return Reply(200, JSONObject())
    }

    private fun accessible(caller: Account): Reply {
        val own = if (ownsReadings(caller.id)) listOf(caller) else emptyList()
        val shared = shares.filter { it.viewerId == caller.id }.mapNotNull { accounts[it.ownerId] }
        val array = JSONArray()
        for (owner in own + shared) {
            array.put(
                JSONObject()
                    .put("ownerId", owner.id)
                    .put("ownerEmail", owner.email)
                    .put("isSelf", owner.id == caller.id)
            )
        }
        return Reply(200, array)
    }

    private fun latest(caller: Account, query: Map<String, String>): Reply {
        val ownerId = query["ownerId"] ?: throw HttpError(400, "ownerId is required")
        val count = query["count"]?.toIntOrNull()?.takeIf { it > 0 }
            ?: throw HttpError(400, "count must be a positive whole number")
        val allowed = ownerId == caller.id ||
            shares.any { it.ownerId == ownerId && it.viewerId == caller.id }
        if (!allowed) throw HttpError(403, "You do not have access to this data stream")
        val entries = JSONArray()
        for (reading in readings[ownerId].orEmpty().takeLast(count)) {
            entries.put(JSONObject().put("sgv", reading.sgv).put("date", reading.timeMillis))
        }
        return Reply(200, JSONObject().put("entries", entries))
    }

    private fun session(account: Account): Reply {
        val token = UUID.randomUUID().toString()
        tokens[token] = account.id
        val user = JSONObject()
            .put("email", account.email)
            .put("isOwner", ownsReadings(account.id))
        return Reply(200, JSONObject().put("token", token).put("user", user))
    }

    private fun callerOf(exchange: HttpExchange): Account {
        val header = exchange.requestHeaders.getFirst("Authorization").orEmpty()
        val token = header.removePrefix("Bearer ").takeIf { header.startsWith("Bearer ") }
        return token?.let { tokens[it] }?.let { accounts[it] }
            ?: throw HttpError(401, "Not logged in")
    }

    private fun queryOf(exchange: HttpExchange): Map<String, String> =
        exchange.requestURI.rawQuery.orEmpty()
            .split('&')
            .filter { '=' in it }
            .associate {
                val (name, value) = it.split('=', limit = 2)
                URLDecoder.decode(name, "UTF-8") to URLDecoder.decode(value, "UTF-8")
            }

    private fun accountByEmail(email: String): Account? =
        accounts.values.firstOrNull { it.email.equals(email, ignoreCase = true) }

    private fun ownsReadings(accountId: String): Boolean = !readings[accountId].isNullOrEmpty()

    private fun errorBody(message: String): JSONObject = JSONObject().put("error", message)

    private fun JSONArray.objects(): List<JSONObject> = (0 until length()).map { getJSONObject(it) }

    companion object {
        fun start(dataFile: InputStream): BackendStandIn =
            BackendStandIn(JSONObject(dataFile.bufferedReader().use { it.readText() }))

        fun startDefault(): BackendStandIn = start(
            BackendStandIn::class.java.getResourceAsStream("/backend-data.json")
                ?: error("backend-data.json is not on the classpath")
        )
    }
}
