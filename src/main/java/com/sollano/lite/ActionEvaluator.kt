package com.sollano.lite

/**
 * Shared threshold logic used by every surface that decides how much an alert
 * matters - single source of truth, no chance of the foreground app and the
 * background service drifting apart on what counts as "actionable."
 *
 * Normal band is 70-180 mg/dL.
 */
object ActionEvaluator {

    /**
     * Checks run in order and the first match wins, so both Actionable cases take priority over
     * the plain band checks.
     */
    fun evaluate(value: Int, rate: Double?): ActionTier =
        when {
            CriticalLowMath.isCriticalLow(value) -> ActionTier.Actionable(isEmergency = true)
            CriticalLowMath.isTanking(value, rate) -> ActionTier.Actionable(isEmergency = false)
            // 70 and 180 count as normal and give None; keep these in step with EXPLAINER_TEXT.
            value < GlucoseSeverity.YELLOW_LOW -> ActionTier.Informational(isLow = true)
            value > GlucoseSeverity.YELLOW_HIGH -> ActionTier.Informational(isLow = false)
            else -> ActionTier.None
        }
}
