/*
 * Persists fetch outcome and stale-alert bookkeeping in one private SharedPreferences file, so the
 * state outlives the process. Writes go through apply, which is asynchronous on disk, while later
 * reads in the same process see the new value at once.
 */
package com.sollano.lite

import android.content.Context

/**
 * The few bits of fetch and staleness state Lite keeps in a single shared
 * SharedPreferences file.
 */
object LiteStatePrefs {
    private const val PREFS_NAME = "lite_shared_state"
    private const val KEY_LAST_FETCH_SUCCEEDED_AT = "last_fetch_succeeded_at_ms"
    private const val KEY_LAST_FETCH_FAILED = "last_fetch_failed"
    private const val KEY_QUIET_STALE_MESSAGE = "quiet_stale_message"
    private const val KEY_NOTIFY_STALE_LAST_FIRED_AT_MS = "notify_stale_last_fired_at_ms"

    /** Records the time of a successful fetch and clears the recorded failure. */
    fun recordFetchSucceeded(context: Context) {
        // Both values change in one editor, so a reader never sees the new timestamp alongside an
        // old failed flag.
        prefs(context).edit()
            .putLong(KEY_LAST_FETCH_SUCCEEDED_AT, System.currentTimeMillis())
            .putBoolean(KEY_LAST_FETCH_FAILED, false)
            .apply()
    }

    /**
     * Only sets the flag; the last success timestamp is left as it was.
     */
    fun recordFetchFailed(context: Context) {
        prefs(context).edit().putBoolean(KEY_LAST_FETCH_FAILED, true).apply()
    }

    /**
     * False when nothing was ever recorded.
     */
    fun lastFetchFailed(context: Context): Boolean = prefs(context).getBoolean(KEY_LAST_FETCH_FAILED, false)

    /** Stores the message, or removes it when [message] is null. */
    fun setQuietStaleMessage(context: Context, message: String?) {
        prefs(context).edit().apply {
            if (message == null) remove(KEY_QUIET_STALE_MESSAGE) else putString(KEY_QUIET_STALE_MESSAGE, message)
            apply()
        }
    }

    fun quietStaleMessage(context: Context): String? =
        prefs(context).getString(KEY_QUIET_STALE_MESSAGE, null)

    fun notifyStaleLastFiredAt(context: Context): Long? {
        // -1 stands for never fired, and any negative stored value also reads back as null. This
        // matches the lastFiredAtMs == null case in StaleDataPolicy.shouldReNotify.
        val ms = prefs(context).getLong(KEY_NOTIFY_STALE_LAST_FIRED_AT_MS, -1L)
        return if (ms < 0L) null else ms
    }

    fun setNotifyStaleLastFiredAt(context: Context, atMillis: Long?) {
        prefs(context).edit().apply {
            if (atMillis == null) remove(KEY_NOTIFY_STALE_LAST_FIRED_AT_MS) else putLong(KEY_NOTIFY_STALE_LAST_FIRED_AT_MS, atMillis)
            apply()
        }
    }

    private fun prefs(context: Context) = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
}
