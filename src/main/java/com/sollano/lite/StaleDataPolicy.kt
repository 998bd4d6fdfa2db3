/*
 * Maps a data age to one of three StaleState values and decides whether a stale-data alert may
 * fire again. It takes only numbers and returns plain values.
 */
package com.sollano.lite

/**
 * Pure staleness classification + re-alert policy for Lite's background check
 * path. Deliberately carries no Android imports.
 *
 * Two thresholds, two behaviors:
 * - [FRESH_THRESHOLD_MINUTES]: below this age, data counts as fresh.
 * - [NOTIFY_THRESHOLD_MINUTES]: from this age on, data is notify-worthy stale,
 *   re-alerted at most once per [NOTIFY_STALE_REALERT_COOLDOWN_MS].
 */
object StaleDataPolicy {
    const val FRESH_THRESHOLD_MINUTES = 10L

    const val NOTIFY_THRESHOLD_MINUTES = 45L

    /** Re-alert at most once per 15 minutes once it has fired. */
    const val NOTIFY_STALE_REALERT_COOLDOWN_MS = 15L * 60L * 1000L

    /** [ageMinutes] is the data's age in whole minutes. */
    fun classify(ageMinutes: Long): StaleState = when {
        // Boundaries: 9 minutes is Fresh, 10 to 44 is QuietlyStale, and 45 and above is
        // NotifyStale. A negative age also counts as Fresh.
        ageMinutes < FRESH_THRESHOLD_MINUTES -> StaleState.Fresh
        ageMinutes < NOTIFY_THRESHOLD_MINUTES -> StaleState.QuietlyStale(ageMinutes)
        else -> StaleState.NotifyStale(ageMinutes)
    }

    /**
     * Whether a NEW stale-data notification should fire right now, given when
     * the last one fired (if ever).
     */
    fun shouldReNotify(nowMs: Long, lastFiredAtMs: Long?): Boolean {
        if (lastFiredAtMs == null) return true
        // Example: if the last alert fired at t, then t+14 min returns false and t+15 min returns
        // true.
        return nowMs - lastFiredAtMs >= NOTIFY_STALE_REALERT_COOLDOWN_MS
    }
}
