package com.sollano.lite

/**
 * The actual words the app shows - turns a raw threshold crossing into
 * something a non-CGM caregiver can understand and act on. No alarms, no
 * troubleshooting, no jargon - in either direction.
 */
object AlertContent {

    data class Message(val title: String, val body: String)

    fun informational(value: Int, isLow: Boolean): Message {
        /**
         * isLow only picks the wording. The value is shown unchanged.
         */
        val direction = if (isLow) "a little low" else "a little high"
        return Message(
            title = "Alex's glucose: $value",
            body = "That's $direction right now - just letting you know, nothing you need to do."
        )
    }

    fun actionable(value: Int, isEmergency: Boolean): Message {
        // Wording for the two Actionable cases: the emergency case, or a low reading that is
        // falling.
        val direction = if (isEmergency) "very low" else "low and dropping"
        return Message(
            title = "Alex's glucose: $value",
            body = "That's $direction - this is one worth checking in on him for."
        )
    }

    /**
     * Returns plain text with no title, unlike notifyStale. For example, 25 gives "No new reading
     * in 25 minutes."
     */
    fun quietlyStale(ageMinutes: Long): String =
        "No new reading in $ageMinutes minutes. This happens sometimes and usually sorts itself out - nothing to worry about."

    /**
     * The wording says "over", so 30 reads "No new reading in over 30 minutes."
     */
    fun notifyStale(ageMinutes: Long): Message =
        Message(
            title = "Haven't heard from Alex's app in a while",
            body = "No new reading in over $ageMinutes minutes. This is sometimes just a connection hiccup, but if you want to check in with Alex, now's a reasonable time."
        )

    /**
     * Short, plain explanation of what the app actually watches for, so a
     * non-CGM caregiver isn't guessing what a silent app means or what these
     * numbers represent.
     */
    const val EXPLAINER_TEXT =
        "Alex's blood sugar number normally stays between 70 and 180.\n\n" +
        "Below 70 means it's low - his body needs sugar soon. Above 180 means " +
        "it's high - not an emergency by itself, just something worth knowing.\n\n" +
        "This app only ever says \"check on him\" when it's something that really " +
        "needs it - the same moments his own phone would already be alerting him. " +
        "Everything else is just keeping you in the loop, not asking you to do anything."
}
