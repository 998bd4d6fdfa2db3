package com.sollano.lite

/**
 * Glucose severity logic: [classify] decides the severity of an SGV value and
 * [displayWord] gives its plain-language label.
 *
 * All methods are pure: no Android dependencies, no I/O, no time math.
 */
object GlucoseSeverity {

    // Alert severity boundaries (mg/dL)
    const val RED_LOW = 60
    const val RED_HIGH = 250
    const val YELLOW_LOW = 70
    const val YELLOW_HIGH = 180

    /**
     * Classify an SGV value into a severity level.
     *
     * RED:    sgv <= 60 or sgv >= 250
     * YELLOW: sgv < 70 or sgv > 180 (yellow zones, outside red)
     * NONE:   sgv in [70, 180]
     */
    fun classify(sgv: Int): Severity =
        when {
            // RED is tested first, so 60 is RED even though it is also under 70; swapping the two
            // branches would report 60 as YELLOW.
            sgv <= RED_LOW || sgv >= RED_HIGH -> Severity.RED
            sgv < YELLOW_LOW || sgv > YELLOW_HIGH -> Severity.YELLOW
            else -> Severity.NONE
        }

    /**
     * The plain-language word for where [sgv] sits, using the same bands as [classify].
     */
    fun displayWord(sgv: Int): String =
        when {
            // Same order as classify: 60 gives "Low - keep an eye on this one", 65 gives "A little
            // low", and 250 gives "High".
            sgv <= RED_LOW -> "Low - keep an eye on this one"
            sgv >= RED_HIGH -> "High"
            sgv < YELLOW_LOW -> "A little low"
            sgv > YELLOW_HIGH -> "A little high"
            else -> "In range"
        }

}
