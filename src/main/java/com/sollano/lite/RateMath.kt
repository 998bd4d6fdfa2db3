package com.sollano.lite

import org.sollano.ratemath.RatePoint

/**
 * Thin adapter from Lite's [AheadBackendClient.Entry] to the shared
 * org.sollano.ratemath.RateMath.
 */
object RateMath {
    /** Rate of change per minute, as computed by the shared rate math; null when it yields none. */
    fun ratePerMinute(entries: List<AheadBackendClient.Entry>): Double? =
        org.sollano.ratemath.RateMath.ratePerMinute(entries.map { RatePoint(it.timeMillis, it.sgv) })
}
