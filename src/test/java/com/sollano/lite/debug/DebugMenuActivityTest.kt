/*
 * Walks DebugMenuActivity's controls in one test: the permission status line, forcing and
 * cancelling the connection notification, and evaluating a typed value and rate into an alert. It
 * then resets that alert state and nudges LiteStatusService. The steps share the activity and
 * notification state, so their order matters: the reset check relies on the evaluation before it.
 */
package com.sollano.lite.debug

import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.sollano.lite.LiteNotifier
import com.sollano.lite.LiteStatusService
import com.sollano.lite.R
import com.sollano.lite.appContext
import com.sollano.lite.grantNotificationPermission
import com.sollano.lite.shownNotification
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DebugMenuActivityTest {

    @Test
    fun forcesNotificationsEvaluatesTypedValuesAndResets() {
        // Granted before the activity starts, so the status line reads granted and forced
        // notifications are expected to appear.
        grantNotificationPermission()
        val activity = Robolectric.buildActivity(DebugMenuActivity::class.java).setup().get()
        fun click(id: Int) = activity.findViewById<Button>(id).performClick()
        val state = activity.findViewById<TextView>(R.id.alertStateStatusText)
        assertEquals("Notification permission: granted", activity.findViewById<TextView>(R.id.notificationPermStatusText).text.toString())

        click(R.id.forceStaleNotifyButton)
        assertEquals(LiteNotifier.CONNECTION_CHANNEL_ID, shownNotification()!!.channelId)
        click(R.id.cancelNotificationButton)
        assertNull(shownNotification())

        // Only the value field is filled here, with a decimal, and the evaluation is refused; the
        // next attempt fills both fields with whole numbers.
        activity.findViewById<EditText>(R.id.manualValueInput).setText("70.5")
        click(R.id.evaluateValueButton)
        assertEquals("Enter a numeric value first.", state.text.toString())
        activity.findViewById<EditText>(R.id.manualValueInput).setText("50")
        activity.findViewById<EditText>(R.id.manualRateInput).setText("-2")
        click(R.id.evaluateValueButton)
        // 50 falling 2 per minute is classed Low and notifies at once, on the actionable channel.
        assertTrue(state.text.startsWith("Last display severity: Low (last notified: 0 min ago)"))
        assertEquals(LiteNotifier.ACTIONABLE_CHANNEL_ID, shownNotification()!!.channelId)

        click(R.id.resetAlertStateButton)
        assertTrue(state.text.startsWith("Last display severity: In range (last notified: never)"))
        click(R.id.nudgeServiceButton)
        // The start is read from the application's shadow, where the test expects the nudge to be
        // recorded.
        val started = shadowOf(RuntimeEnvironment.getApplication()).nextStartedService
        assertEquals(LiteStatusService::class.java.name, started.component?.className)
    }
}
