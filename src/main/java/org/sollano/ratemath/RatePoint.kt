/*
 * Holds one timestamped sgv reading, the input to every rate calculation.
 */
package org.sollano.ratemath

/**
 * RateMath sorts readings by epochMillis before merging duplicates or taking rates.
 */
data class RatePoint(val epochMillis: Long, val sgv: Int)
