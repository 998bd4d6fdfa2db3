package com.sollano.lite

/**
 * Pure per-reading decisions for the Lite critical-low path.
 *
 * No Android, no time math, no state: every threshold is injected with a default.
 *
 * [rate] follows the signed-slope convention: negative for a falling reading.
 */
object CriticalLowMath {

    /** Floor at/below which a reading is critical. */
    const val DEFAULT_FLOOR = 55

    /** Value a reading has to climb back to before it counts as recovered. */
    const val RECOVERY_THRESHOLD = 75

    /** Upper line of the tanking zone. */
    const val TANKING_ENTRY = 73

    /** mg/dL/min slope at or under which a reading counts as falling fast. */
    const val TANKING_RATE_THRESHOLD_MG_DL_PER_MIN = -1.0

    /**
     * The tanking rung ladder, DESCENDING. [deepestRungCrossed] walks it for the lowest
     * rung the value has reached.
     */
    val TANKING_RUNGS = intArrayOf(73, 70, 67, 63)

    /**
     * True iff [value] is at or below [floor] ([DEFAULT_FLOOR] when omitted), regardless
     * of any rate.
     */
    fun isCriticalLow(value: Int, floor: Int = DEFAULT_FLOOR): Boolean = value <= floor

    /** True iff [value] has climbed back to or past [recoveryThreshold] (default
     *  [RECOVERY_THRESHOLD]). */
    fun hasRecovered(value: Int, recoveryThreshold: Int = RECOVERY_THRESHOLD): Boolean =
        value >= recoveryThreshold

    /**
     * True iff [value] is at or below [entry] but still ABOVE [floor], AND [rate] is known
     * and at or under [rateThreshold] (negative = falling).
     */
    fun isTanking(
        value: Int,
        rate: Double?,
        floor: Int = DEFAULT_FLOOR,
        entry: Int = TANKING_ENTRY,
        rateThreshold: Double = TANKING_RATE_THRESHOLD_MG_DL_PER_MIN,
    ): Boolean = value > floor && value <= entry && rate != null && rate <= rateThreshold

    /**
     * The deepest rung of [rungs] (default [TANKING_RUNGS]) [value] has reached (lowest
     * rung it is at or below - `value <= rung`), or null if it hasn't reached any.
     */
    fun deepestRungCrossed(value: Int, rungs: IntArray = TANKING_RUNGS): Int? =
        rungs.filter { value <= it }.minOrNull()
}
