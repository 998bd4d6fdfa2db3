package org.sollano.ratemath

/** Per-minute rate estimates; null entries are unavailable. */
data class RateVote(val twoPointRate: Double?, val kalmanRate: Double?, val regressionRate: Double?) {
    /**
     * Recomputed on each access in two-point, Kalman, regression order with nulls dropped, so it
     * may be empty.
     */
    val estimates: List<Double> get() = listOfNotNull(twoPointRate, kalmanRate, regressionRate)
}
