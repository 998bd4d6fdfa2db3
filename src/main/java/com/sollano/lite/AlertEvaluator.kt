/*
 * Decides for each new glucose reading whether to post or cancel an alert, and keeps episode state
 * between calls in a private SharedPreferences file. evaluate first checks for recovery from a low
 * episode. Otherwise it asks ActionEvaluator for a tier and passes it to handleActionable or
 * handleInformational. Those fire on a new episode, an escalation, a newly crossed rung or an
 * elapsed heartbeat cooldown. The stored last tier, the per-kind fire timestamps and the deepest
 * rung link one call to the next, so readings are expected one at a time. debugState and
 * resetState read and wipe the same file.
 */
package com.sollano.lite

import android.content.Context
import androidx.core.content.edit

object AlertEvaluator {

    /**
     * All state lives in this one prefs file, and resetState clears every key in it.
     */
    private const val PREFS_NAME = "lite_alert_state"
    private const val KEY_LAST_SEVERITY = "last_severity"
    private const val KEY_LAST_TIER = "last_action_tier"
    private const val KEY_ACTIONABLE_LAST_FIRED_AT = "actionable_last_fired_at_ms"
    private const val KEY_INFO_LAST_FIRED_AT = "info_last_fired_at_ms"
    private const val KEY_DEEPEST_RUNG_FIRED = "deepest_rung_fired"

    /**
     * Tier names are stored as plain strings under KEY_LAST_TIER, and a missing key reads as
     * TIER_NONE.
     */
    private const val TIER_NONE = "NONE"
    private const val TIER_ACTIONABLE_TANKING = "ACTIONABLE_TANKING"
    private const val TIER_ACTIONABLE_EMERGENCY = "ACTIONABLE_EMERGENCY"
    private const val TIER_INFO_LOW = "INFO_LOW"
    private const val TIER_INFO_HIGH = "INFO_HIGH"

    /**
     * 15 minutes is 900000 ms: while an actionable tier persists with no other trigger, it
     * re-fires at most once per interval.
     */
    private const val ACTIONABLE_HEARTBEAT_COOLDOWN_MS = 15L * 60L * 1000L
    private const val INFO_HEARTBEAT_COOLDOWN_MS = 60L * 60L * 1000L

    /**
     * The severity name is saved on every path, including the early recovery return.
     */
    fun evaluate(context: Context, value: Int, rate: Double?) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val severity = GlucoseSeverity.classify(value)
        val now = System.currentTimeMillis()

        val lastTierStr = prefs.getString(KEY_LAST_TIER, TIER_NONE)
        // INFO_LOW counts here as well, so recovering from an informational low also cancels the
        // notification and clears the episode.
        val wasInActionable = lastTierStr == TIER_ACTIONABLE_TANKING ||
                lastTierStr == TIER_ACTIONABLE_EMERGENCY ||
                lastTierStr == TIER_INFO_LOW

        // Recovery wins over any tier ActionEvaluator would return for this same value.
        if (wasInActionable && CriticalLowMath.hasRecovered(value)) {
            LiteNotifier.cancel(context)
            clearEpisode(prefs)
            val editor = prefs.edit()
            editor.putString(KEY_LAST_SEVERITY, severity.name)
            editor.apply()
            return
        }

        val tier = ActionEvaluator.evaluate(value, rate)

        when (tier) {
            is ActionTier.Actionable -> handleActionable(context, prefs, tier, value, now)
            is ActionTier.Informational -> handleInformational(context, prefs, tier, value, now)
            // The cancel call is made only when some tier was active before, so repeated normal
            // readings do not cancel each time.
            ActionTier.None -> {
                if (lastTierStr != TIER_NONE) {
                    LiteNotifier.cancel(context)
                }
                clearEpisode(prefs)
            }
        }

        val editor = prefs.edit()
        editor.putString(KEY_LAST_SEVERITY, severity.name)
        editor.apply()
    }

    private fun handleActionable(
        context: Context,
        prefs: android.content.SharedPreferences,
        tier: ActionTier.Actionable,
        value: Int,
        now: Long
    ) {
        val prevTier = prefs.getString(KEY_LAST_TIER, TIER_NONE)
        val newTierName = if (tier.isEmergency) TIER_ACTIONABLE_EMERGENCY else TIER_ACTIONABLE_TANKING

        // Coming from INFO_LOW is not a new episode, so moving from an informational low into
        // tanking fires only through a rung or heartbeat trigger.
        val isNewEpisode = prevTier != TIER_ACTIONABLE_TANKING &&
                prevTier != TIER_ACTIONABLE_EMERGENCY &&
                prevTier != TIER_INFO_LOW
        // Only tanking to emergency counts; going from emergency back to tanking does not fire by
        // itself.
        val isEscalation = prevTier == TIER_ACTIONABLE_TANKING && newTierName == TIER_ACTIONABLE_EMERGENCY

        val lastFiredAt = prefs.getLong(KEY_ACTIONABLE_LAST_FIRED_AT, 0L)
        // The Int.MAX_VALUE default means any rung crossed in a fresh episode is below it, so the
        // first crossing always fires.
        val deepestRung = prefs.getInt(KEY_DEEPEST_RUNG_FIRED, Int.MAX_VALUE)
        val currentRung = CriticalLowMath.deepestRungCrossed(value)

        // Example: with rung 3 stored and the value now crossing rung 2, 2 < 3 fires and 2 is
        // stored; crossing rung 3 again later does not fire. Rungs are ignored while in emergency.
        val crossedNewRung = !tier.isEmergency && currentRung != null && currentRung < deepestRung
        // With no stored timestamp, lastFiredAt is 0, so the heartbeat is due on the first
        // actionable call.
        val heartbeatDue = (now - lastFiredAt) >= ACTIONABLE_HEARTBEAT_COOLDOWN_MS

        val shouldFire = isNewEpisode || isEscalation || crossedNewRung || heartbeatDue

        if (shouldFire) {
            val content = AlertContent.actionable(value, tier.isEmergency)
            // Silence suppresses the notification and voice, but the fire time is still recorded,
            // so the heartbeat clock keeps running during a snooze.
            if (!LiteAlertSilenceManager.isSilenced(context)) {
                LiteNotifier.showActionable(context, content)
                VoiceAlertEngine.speak(context, VoiceAlertCategory.ACTIONABLE, content.body)
            }
            val editor = prefs.edit()
            editor.putLong(KEY_ACTIONABLE_LAST_FIRED_AT, now)
            editor.apply()
        }

        // Tier and rung are written whether or not anything fired, and minOf keeps the stored rung
        // from rising within an episode.
        val editor = prefs.edit()
        editor.putString(KEY_LAST_TIER, newTierName)
        if (currentRung != null) {
            editor.putInt(KEY_DEEPEST_RUNG_FIRED, minOf(currentRung, deepestRung))
        }
        editor.apply()
    }

    private fun handleInformational(
        context: Context,
        prefs: android.content.SharedPreferences,
        tier: ActionTier.Informational,
        value: Int,
        now: Long
    ) {
        val newTierName = if (tier.isLow) TIER_INFO_LOW else TIER_INFO_HIGH
        val prevTier = prefs.getString(KEY_LAST_TIER, TIER_NONE)

        // Any change of tier name fires at once, including a change from an actionable tier or a
        // switch between low and high.
        val isNewEpisode = newTierName != prevTier
        val lastFiredAt = prefs.getLong(KEY_INFO_LAST_FIRED_AT, 0L)
        // Informational alerts use their own timestamp and a one-hour cooldown, separate from the
        // actionable ones.
        val heartbeatDue = (now - lastFiredAt) >= INFO_HEARTBEAT_COOLDOWN_MS

        val shouldFire = isNewEpisode || heartbeatDue

        if (shouldFire) {
            val content = AlertContent.informational(value, tier.isLow)
            if (!LiteAlertSilenceManager.isSilenced(context)) {
                LiteNotifier.showInformational(context, content)
                VoiceAlertEngine.speak(context, VoiceAlertCategory.INFORMATIONAL, content.body)
            }
            prefs.edit { putLong(KEY_INFO_LAST_FIRED_AT, now) }
        }

        // Leaving an actionable tier drops the rung record, so the next actionable episode starts
        // again from Int.MAX_VALUE.
        val wasInActionable = prevTier == TIER_ACTIONABLE_TANKING ||
                prevTier == TIER_ACTIONABLE_EMERGENCY
        if (wasInActionable) {
            prefs.edit { remove(KEY_DEEPEST_RUNG_FIRED) }
        }

        prefs.edit { putString(KEY_LAST_TIER, newTierName) }
    }

    /**
     * Both fire timestamps are kept, so heartbeat timing carries across episodes.
     */
    private fun clearEpisode(prefs: android.content.SharedPreferences) {
        prefs.edit {
            putString(KEY_LAST_TIER, TIER_NONE)
            remove(KEY_DEEPEST_RUNG_FIRED)
        }
    }

    /**
     * Returns the last saved severity and the later of the two fire times, where 0 means nothing
     * has fired since the last reset. A stored name that matches no Severity constant falls back
     * to NONE instead of throwing.
     */
    fun debugState(context: Context): Pair<Severity, Long> {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val severityStr = prefs.getString(KEY_LAST_SEVERITY, Severity.NONE.name) ?: Severity.NONE.name
        val severity = runCatching { Severity.valueOf(severityStr) }.getOrDefault(Severity.NONE)
        val infoTs = prefs.getLong(KEY_INFO_LAST_FIRED_AT, 0L)
        val actionableTs = prefs.getLong(KEY_ACTIONABLE_LAST_FIRED_AT, 0L)
        val lastFiredAt = maxOf(infoTs, actionableTs)
        return severity to lastFiredAt
    }

    fun resetState(context: Context) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        prefs.edit { clear() }
    }
}
