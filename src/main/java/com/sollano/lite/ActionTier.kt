package com.sollano.lite

/**
 * How much a given reading actually requires the viewer to do something.
 */
sealed class ActionTier {
    /**
     * Returned when no other tier applies, so nothing is shown as needing attention.
     */
    data object None : ActionTier()

    /** Worth knowing about, nothing to do - just context. */
    data class Informational(val isLow: Boolean) : ActionTier()

    /** Real action needed - check on him now. */
    data class Actionable(val isEmergency: Boolean) : ActionTier()
}
