package org.sollano.ratemath

// --- Personal baseline ------------------------------------------------------

data class HourlyStats(val mean: Double, val stdDev: Double, val sampleCount: Int)
