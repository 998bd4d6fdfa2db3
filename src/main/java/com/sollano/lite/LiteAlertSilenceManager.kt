package com.sollano.lite

import android.content.Context
import androidx.core.content.edit

/**
 * A user-chosen snooze: while it runs, alerts are recorded but neither posted nor spoken. The end
 * time lives in its own private preferences file, so it outlives the process.
 */
object LiteAlertSilenceManager {
    private const val PREFS_NAME = "lite_alert_silence"
    private const val KEY_SILENCED_UNTIL_MS = "silenced_until_ms"

    fun silence(context: Context, minutes: Int) {
        prefs(context).edit { putLong(KEY_SILENCED_UNTIL_MS, System.currentTimeMillis() + minutes * 60_000L) }
    }

    fun cancelSilence(context: Context) {
        prefs(context).edit { remove(KEY_SILENCED_UNTIL_MS) }
    }

    fun isSilenced(context: Context): Boolean = remainingMillis(context) > 0L

    /** Whole minutes left, rounded up; 0 when not silenced. */
    fun getRemainingMinutes(context: Context): Int {
        val ms = remainingMillis(context)
        return if (ms <= 0L) 0 else ((ms + 59_999L) / 60_000L).toInt()
    }

    private fun remainingMillis(context: Context): Long =
        prefs(context).getLong(KEY_SILENCED_UNTIL_MS, 0L) - System.currentTimeMillis()

    private fun prefs(context: Context) = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
}
