/*
 * Each category pairs a pitch with a rate; ACTIONABLE's are higher.
 */
package com.sollano.lite

enum class VoiceAlertCategory(val pitch: Float, val rate: Float) {
    ACTIONABLE(pitch = 1.1f, rate = 1.1f),
    INFORMATIONAL(pitch = 0.95f, rate = 0.95f),
    CONNECTION(pitch = 0.95f, rate = 0.95f)
}
