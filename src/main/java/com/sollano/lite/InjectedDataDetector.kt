package com.sollano.lite

import android.content.Context
import android.net.Uri

/**
 * Detects whether debug-injected data is currently active in Vitamin.
 *
 * Primary path: a ContentResolver `call()` against Vitamin's debug provider.
 *
 * Fallback path: the state last delivered by [LiteDebugBroadcastReceiver].
 */
object InjectedDataDetector {
    private const val PROVIDER_URI = "content://com.sollano.app.debug.provider"

    /**
     * Cached state, updated by [LiteDebugBroadcastReceiver] and by successful provider calls.
     */
    @Volatile
    private var broadcastState: Boolean? = null

    /**
     * Update the cached state from a debug state broadcast.
     * Called by [LiteDebugBroadcastReceiver] when a debug state broadcast arrives.
     */
    fun updateFromBroadcast(isActive: Boolean) {
        // The field is volatile, so a value written here is seen by the next isTestActive call on
        // any thread.
        broadcastState = isActive
    }

    /**
     * Query whether debug-injected data is actively being displayed.
     *
     * Tries the ContentProvider first, falls back to the cached broadcast state,
     * and defaults to `false` if neither is available.
     *
     * @return `true` if debug injection is active, `false` otherwise.
     */
    fun isTestActive(context: Context): Boolean {
        try {
            val result = context.contentResolver.call(
                Uri.parse(PROVIDER_URI),
                "isTestActive",
                null,
                null
            )
            // A bundle without "isActive" counts as no answer and falls through to the cached
            // value instead of returning false.
            if (result != null && result.containsKey("isActive")) {
                val isActive = result.getBoolean("isActive", false)
                // Later provider failures then report this provider answer, not an older
                // broadcast.
                broadcastState = isActive // Keep broadcast cache in sync
                return isActive
            }
        } catch (_: Exception) {
            // Provider unavailable
        }

        // Fall back to broadcast state if provider didn't respond.
        return broadcastState ?: false
    }
}
