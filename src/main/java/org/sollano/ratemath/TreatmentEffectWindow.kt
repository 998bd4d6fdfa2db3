package org.sollano.ratemath

/**
 * Estimates how long the current excursion (low or high) has persisted, and derives a
 * confidence multiplier from that duration used to scale decay projections.
 */
object TreatmentEffectWindow {
    /** Minutes over which action confidence ramps up to 1.0 for a low excursion. */
    const val RECOVERING_LOW_WINDOW_MINUTES = 30
    /** Minutes over which action confidence ramps up to 1.0 for a high excursion. */
    const val RECOVERING_HIGH_WINDOW_MINUTES = 90

    /**
     * Duration (in minutes) the reading has stayed in the [lowBandMgdl]/[highBandMgdl] band,
     * walking down the most recent contiguous run of qualifying readings. Returns 0 if
     * the latest reading isn't in the band at all, or null if there are no readings.
     */
    fun excursionDurationMinutes(
        points: List<RatePoint>,
        isLow: Boolean,
        lowBandMgdl: Int = 70,
        highBandMgdl: Int = 180,
    ): Long? {
        // Sorted oldest to newest so the backward walk runs back in time from the latest reading.
        val sorted = RateMath.collapseDuplicates(points.sortedBy { it.epochMillis })
        val latest = sorted.lastOrNull() ?: return null
        val inBand = { sgv: Int -> if (isLow) sgv <= lowBandMgdl else sgv >= highBandMgdl }
        // A latest reading outside the band gives 0, not null. Only an empty list gives null.
        if (!inBand(latest.sgv)) return 0L
        var onsetIndex = sorted.size - 1
        // The first reading outside the band ends the run. Time gaps between readings are not
        // checked.
        for (i in sorted.size - 2 downTo 0) {
            if (inBand(sorted[i].sgv)) onsetIndex = i else break
        }
        // Integer division truncates, so 4 min 59 s counts as 4 minutes.
        return (latest.epochMillis - sorted[onsetIndex].epochMillis) / 60_000L
    }

    /** 0.0 (just started) → 1.0 (reached/exceeded the low or high window of sustained excursion). */
    fun actionConfidence(
        excursionDurationMinutes: Long,
        isLow: Boolean,
        lowWindowMinutes: Int = RECOVERING_LOW_WINDOW_MINUTES,
        highWindowMinutes: Int = RECOVERING_HIGH_WINDOW_MINUTES,
    ): Double {
        val window = if (isLow) lowWindowMinutes else highWindowMinutes
        // A non-positive window means full confidence and avoids dividing by zero.
        if (window <= 0) return 1.0
        // 15 minutes low gives 15/30 = 0.5. 120 minutes high is capped at 1.0, and a negative
        // duration gives 0.0.
        return (excursionDurationMinutes.toDouble() / window).coerceIn(0.0, 1.0)
    }

    /**
     * Decay projection with the per-step delta scaled by [actionConfidence] for the
     * given excursion duration.
     */
    fun projectWithPhysiologicalDecay(
        currentValue: Int,
        currentRate: Double,
        avgDeltaPerStep: Double,
        minutes: Int,
        excursionDurationMinutes: Long,
        isLow: Boolean,
        stepMinutes: Int = 5,
    ): List<DecayedPoint> {
        val confidence = actionConfidence(excursionDurationMinutes, isLow)
        // Zero confidence removes the deceleration term, leaving only the current rate in the
        // projection.
        val effectiveAvgDeltaPerStep = avgDeltaPerStep * confidence
        return RateMath.projectWithDecay(currentValue, currentRate, effectiveAvgDeltaPerStep, minutes, stepMinutes)
    }
}
