/*
 * Holds an integer value paired with its minutes-ahead offset.
 */
package org.sollano.ratemath

data class DecayedPoint(
    val minutesAhead: Int,
    val value: Int,
)
