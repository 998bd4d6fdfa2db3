/*
 * Holds the mean, standard deviation and sample count for one hour.
 */
package org.sollano.ratemath

data class HourlyStats(val mean: Double, val stdDev: Double, val sampleCount: Int)
