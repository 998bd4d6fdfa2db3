/*
 * Stores voice alert switches in a private SharedPreferences file: one master flag, off until set,
 * and one flag per category. Reads fall back to per-category defaults when nothing was saved, so
 * ACTIONABLE starts on and the others off.
 */
package com.sollano.lite

import android.content.Context
import androidx.core.content.edit

object VoiceAlertPrefs {
    private const val PREFS_NAME = "lite_voice_alerts"
    private const val KEY_MASTER = "master_enabled"
    private const val KEY_ACTIONABLE = "speak_actionable"
    private const val KEY_INFORMATIONAL = "speak_informational"
    private const val KEY_CONNECTION = "speak_connection"

    fun isMasterEnabled(context: Context): Boolean =
        prefs(context).getBoolean(KEY_MASTER, false)

    fun setMasterEnabled(context: Context, enabled: Boolean) {
        prefs(context).edit { putBoolean(KEY_MASTER, enabled) }
    }

    /**
     * A saved value wins and defaultFor applies only to an unwritten key; the master flag is not
     * consulted here, so callers check both.
     */
    fun isCategoryEnabled(context: Context, category: VoiceAlertCategory): Boolean =
        prefs(context).getBoolean(keyFor(category), defaultFor(category))

    fun setCategoryEnabled(context: Context, category: VoiceAlertCategory, enabled: Boolean) {
        prefs(context).edit { putBoolean(keyFor(category), enabled) }
    }

    /**
     * A new category needs a branch here and in defaultFor, since these exhaustive whens will not
     * compile otherwise.
     */
    private fun keyFor(category: VoiceAlertCategory): String = when (category) {
        VoiceAlertCategory.ACTIONABLE -> KEY_ACTIONABLE
        VoiceAlertCategory.INFORMATIONAL -> KEY_INFORMATIONAL
        VoiceAlertCategory.CONNECTION -> KEY_CONNECTION
    }

    private fun defaultFor(category: VoiceAlertCategory): Boolean = when (category) {
        VoiceAlertCategory.ACTIONABLE -> true
        VoiceAlertCategory.INFORMATIONAL -> false
        VoiceAlertCategory.CONNECTION -> false
    }

    private fun prefs(context: Context) =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
}
