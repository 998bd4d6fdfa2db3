package com.sollano.lite.auth

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

/**
 * Stores the auth state on-device: session JWT, signed-in email, and which
 * owner is currently being viewed.
 *
 * Stored in [EncryptedSharedPreferences] so the session JWT and viewed-owner
 * IDs aren't stored in plaintext. If the encrypted store can't be initialized,
 * this falls back to plain [SharedPreferences] rather than crashing.
 */
object AuthPrefs {

    private const val PREFS_NAME = "ahead_lite_auth_prefs"
    private const val KEY_JWT = "jwt"
    private const val KEY_EMAIL = "email"
    private const val KEY_SELECTED_OWNER_ID = "selected_owner_id"
    private const val KEY_SELECTED_OWNER_EMAIL = "selected_owner_email"
    private const val KEY_IS_OWNER = "is_owner"

    /**
     * True only after both saveSession and saveSelectedOwner have run; a session alone is not
     * enough.
     */
    fun isSetUp(context: Context): Boolean =
        jwt(context) != null && selectedOwnerId(context) != null

    fun jwt(context: Context): String? = prefs(context).getString(KEY_JWT, null)

    fun email(context: Context): String? = prefs(context).getString(KEY_EMAIL, null)

    fun selectedOwnerId(context: Context): String? =
        prefs(context).getString(KEY_SELECTED_OWNER_ID, null)

    fun selectedOwnerEmail(context: Context): String? =
        prefs(context).getString(KEY_SELECTED_OWNER_EMAIL, null)

    /** Whether the signed-in account is an owner. */
    fun isOwner(context: Context): Boolean =
        prefs(context).getBoolean(KEY_IS_OWNER, false)

    /**
     * Saves the session after sign-in/sign-up. Does NOT touch the currently
     * viewed owner — call [saveSelectedOwner] separately for that.
     */
    fun saveSession(context: Context, jwt: String, email: String, isOwner: Boolean) {
        prefs(context).edit {
            putString(KEY_JWT, jwt)
            putString(KEY_EMAIL, email)
            putBoolean(KEY_IS_OWNER, isOwner)
        }
    }

    /** Saves which owner this session is currently viewing. */
    fun saveSelectedOwner(context: Context, ownerId: String, ownerEmail: String) {
        // Id and email are written in one edit so they are applied together.
        prefs(context).edit {
            putString(KEY_SELECTED_OWNER_ID, ownerId)
            putString(KEY_SELECTED_OWNER_EMAIL, ownerEmail)
        }
    }

    fun watchingLabel(context: Context): String {
        val ownerEmail = selectedOwnerEmail(context) ?: return "Watching"
        // A missing signed-in email never matches, so the label shows the owner's email.
        val isSelf = ownerEmail == email(context)
        return if (isSelf) "Watching my own data" else "Watching $ownerEmail"
    }

    fun clear(context: Context) {
        // Clears only whichever store prefs returns on this call.
        prefs(context).edit { clear() }
    }

    private fun prefs(context: Context): SharedPreferences {
        val appContext = context.applicationContext
        // The key and the store are rebuilt on every accessor call, and any exception from either
        // step is caught here.
        val encrypted = runCatching {
            val masterKey = MasterKey.Builder(appContext)
                .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                .build()
            EncryptedSharedPreferences.create(
                appContext,
                PREFS_NAME,
                masterKey,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
            )
        }
        // The fallback uses its own file name, so values written to the encrypted store can't be
        // read from it. Which file is used depends on whether setup succeeds on that call.
        return encrypted.getOrElse {
            // Encrypted storage couldn't initialize on this device — fall
            // back to plain prefs.
            appContext.getSharedPreferences("${PREFS_NAME}_fallback", Context.MODE_PRIVATE)
        }
    }
}
