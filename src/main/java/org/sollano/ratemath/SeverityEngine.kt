package org.sollano.ratemath

import kotlin.math.roundToInt

/**
 * Threshold-based severity engine.
 * Thresholds are passed in by the caller.
 */
object SeverityEngine {
    const val SEVERE_LOW_RED_FLOOR = 60
    const val DEFAULT_YELLOW_LOW = 80
    const val DEFAULT_YELLOW_HIGH = 200
    const val DEFAULT_RED_LOW = 70
    const val DEFAULT_RED_HIGH = 250

    /** Rate of change (mg/dL per minute) at/below which a drop is "fast" → alert
     *  (subject to the vulnerability guard). */
    const val RATE_FALLING_TRIGGER = -1.5
    /** Rate of change at/above which a rise is "fast" → alert (vulnerability-gated). */
    const val RATE_RISING_TRIGGER = 2.5
    /** A fast drop only alerts when the current value is at/below this, or the
     *  15-minute projection reaches yellow low. */
    const val VULNERABLE_DROP_CEILING_MGDL = 140
    /** A fast rise only alerts when the current value is at/above this, or the
     *  15-minute projection reaches yellow high. */
    const val VULNERABLE_RISE_FLOOR_MGDL = 160

    const val RECOVERING_FROM_LOW_TRIGGER_MGDL = 80
    /** While recovering from a low with a positive rate, readings below this
     *  ceiling stay in the post-hypo rebound regime. */
    const val RECOVERY_REBOUND_CEILING_MGDL = 240

    /** Post-hypo recovery grace window, in milliseconds (40 minutes). */
    const val POST_HYPO_RECOVERY_GRACE_WINDOW_MS = 40L * 60 * 1000

    /**
     * Checks run in a fixed order and the first match returns: severe floor, rebound, red,
     * braking, at/below red low, fast move, projected yellow, then "none". Reordering changes
     * outcomes.
     */
    fun classify(
        currentValue: Int,
        ratePerMinute: Double?,
        recentRates: List<Double> = emptyList(),
        recoveringFromLow: Boolean = false,
        excursionDurationMinutes: Long? = null,
        ratesAgree: Boolean = true,
        extendedMinutes: Int = 30,
        yellowLow: Int = DEFAULT_YELLOW_LOW,
        yellowHigh: Int = DEFAULT_YELLOW_HIGH,
        redLow: Int = DEFAULT_RED_LOW,
        redHigh: Int = DEFAULT_RED_HIGH
    ): SeverityDecision {
        // Checked before the rebound branch, so a reading at or below 60 is red even while
        // recovering. Projections are linear: 55 at -1.0/min gives 40 at 15 minutes and 25 at 30.
        if (currentValue <= SEVERE_LOW_RED_FLOOR) {
            // Severe-hypo red floor: red regardless of trajectory, with linear projections.
            val proj = if (ratePerMinute != null) (currentValue + 15 * ratePerMinute).roundToInt() else currentValue
            val projExt = if (ratePerMinute != null) (currentValue + extendedMinutes * ratePerMinute).roundToInt() else currentValue
            return SeverityDecision("red", proj, projExt, Trajectory(TrajectoryKind.CONSISTENT, 0.0), false)
        }

        // Post-hypo rebound: while recovering from a low with a rising rate and below the
        // rebound ceiling, stay quiet unless the 15-minute projection reaches redHigh.
        // This overrides the usual trajectory-based yellow/red logic for this regime.
        if (recoveringFromLow && (ratePerMinute ?: 0.0) > 0 && currentValue < RECOVERY_REBOUND_CEILING_MGDL) {
            // Here ratePerMinute is never null, because a null rate becomes 0.0 and fails the > 0
            // test above. With defaults, 100 at +2.0/min projects 130, below redHigh 250, so
            // "none".
            val proj = if (ratePerMinute != null) (currentValue + 15 * ratePerMinute).roundToInt() else currentValue
            val projExt = if (ratePerMinute != null) (currentValue + extendedMinutes * ratePerMinute).roundToInt() else currentValue
            return if (proj < redHigh && currentValue < RECOVERY_REBOUND_CEILING_MGDL) {
                SeverityDecision("none", proj, projExt, Trajectory(TrajectoryKind.CONSISTENT, 0.0), true)
            } else {
                SeverityDecision("yellow", proj, projExt, Trajectory(TrajectoryKind.CONSISTENT, 0.0), true)
            }
        }

        val traj = if (recentRates.size >= 3) RateMath.assessRateTrajectory(recentRates) else Trajectory(TrajectoryKind.CONSISTENT, 0.0)
        val rate = ratePerMinute ?: 0.0
        // NOISY only comes from assessRateTrajectory, which runs with 3 or more rates, so last()
        // always has an element.
        val projectionRate = if (traj.kind == TrajectoryKind.NOISY) recentRates.last() else rate

        fun classifyDecayProjection(minutes: Int): List<DecayedPoint> =
            when {
                // The low or high confidence window is chosen by the rate's sign. A zero rate uses
                // the high window.
                excursionDurationMinutes != null ->
                    TreatmentEffectWindow.projectWithPhysiologicalDecay(
                        currentValue, rate, traj.avgDeltaPerStep, minutes, excursionDurationMinutes,
                        isLow = rate < 0,
                    )
                else -> RateMath.projectWithDecay(currentValue, rate, traj.avgDeltaPerStep, minutes)
            }

        val projected15m = if (traj.kind == TrajectoryKind.DECELERATING) {
            // An empty decay series falls back to a linear 15-minute projection.
            classifyDecayProjection(15).lastOrNull()?.value ?: RateMath.project(currentValue, rate, 15)
        } else RateMath.project(currentValue, projectionRate, 15)
        // Unlike the 15-minute value, this can be null when the decay series is empty.
        val projectedExtended = if (traj.kind == TrajectoryKind.DECELERATING) {
            classifyDecayProjection(extendedMinutes).lastOrNull()?.value
        } else RateMath.project(currentValue, projectionRate, extendedMinutes)

        // Red only when the trajectory isn't noisy and the rate signals agree.
        val allowRed = traj.kind != TrajectoryKind.NOISY && ratesAgree
        if (allowRed) {
            // With defaults, red when the 15-minute projection is at or below 70 or at or above
            // 250.
            val projectedInsideRedBounds = projected15m > redLow && projected15m < redHigh
            val worseningInDanger = currentValue <= redLow && rate < 0 || currentValue >= redHigh && rate > 0
            if (!projectedInsideRedBounds || worseningInDanger) {
                // Projection leaves the red bounds, or the reading is already in red and moving further in.
                return SeverityDecision("red", projected15m, projectedExtended, traj, false)
            }
        }

        // A decelerating trajectory whose 15-minute projection stays within the yellow band,
        // with the current reading in 71..220, is treated as braking safely: no alert.
        val isBrakingSafely = traj.kind == TrajectoryKind.DECELERATING &&
            projected15m in yellowLow..yellowHigh
        if (isBrakingSafely && currentValue in 71 until 221) {
            return SeverityDecision("none", projected15m, projectedExtended, traj, true)
        }

        // At/below red low without a red decision: still warn with yellow.
        if (currentValue <= redLow) {
            // Reached when red is blocked (noisy or disagreeing rates), or the projection stays
            // inside the red bounds and the rate isn't falling.
            return SeverityDecision("yellow", projected15m, projectedExtended, traj, false)
        }

        // 150 at -2.0/min is above the 140 ceiling, but still alerts if projected15m reaches
        // yellowLow.
        val fastDrop = rate <= RATE_FALLING_TRIGGER && (currentValue <= VULNERABLE_DROP_CEILING_MGDL || projected15m <= yellowLow)
        val fastRise = rate >= RATE_RISING_TRIGGER && (currentValue >= VULNERABLE_RISE_FLOOR_MGDL || projected15m >= yellowHigh)
        if (fastDrop || fastRise) {
            return SeverityDecision("yellow", projected15m, projectedExtended, traj, false)
        }

        // Yellow when the 15-minute projection reaches the yellow bounds, or the extended
        // projection (or the current value, if none) reaches the red bounds.
        val extendedInsideRedBounds = (projectedExtended ?: currentValue) > redLow && (projectedExtended ?: currentValue) < redHigh
        // If projectedExtended is null, the current value stands in for the red-bounds test.
        val projectedYellow = projected15m <= yellowLow || projected15m >= yellowHigh
        if (projectedYellow || !extendedInsideRedBounds) {
            return SeverityDecision("yellow", projected15m, projectedExtended, traj, false)
        }

        return SeverityDecision("none", projected15m, projectedExtended, traj, false)
    }
}
