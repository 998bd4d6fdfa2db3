/*
 * Three freshness states; both stale variants carry an age in minutes.
 */
package com.sollano.lite

sealed class StaleState {
    object Fresh : StaleState()
    data class QuietlyStale(val ageMinutes: Long) : StaleState()
    data class NotifyStale(val ageMinutes: Long) : StaleState()
}
