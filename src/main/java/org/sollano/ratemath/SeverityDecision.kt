package org.sollano.ratemath

/** Outcome of severity classification. */
data class SeverityDecision(
    val severity: String,
    val projected15m: Int,
    val projectedExtended: Int?,
    val trajectory: Trajectory,
    val isDampened: Boolean
)
