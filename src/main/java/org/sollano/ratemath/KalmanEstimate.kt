/*
 * Carries a filtered value and per-minute rate, each with its standard deviation.
 */
package org.sollano.ratemath

data class KalmanEstimate(
    val value: Double,
    val ratePerMinute: Double,
    val valueStdDev: Double,
    val rateStdDev: Double,
)
