/*
 * Drives AlertEvaluator with readings and optional rates and checks which notification each one
 * posts. The evaluate helper reports only new posts, and age rewinds stored fire times to get past
 * repeat intervals. The tests cover informational episodes with an hourly repeat, actionable
 * episodes that escalate and close, and silencing.
 */
package com.sollano.lite

import android.app.Notification
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AlertEvaluatorTest {
    private var lastShown: Notification? = null

    @Before
    fun grant() = grantNotificationPermission()

    /** Evaluates a reading and returns the notification it newly posted, or null. */
    private fun evaluate(value: Int, rate: Double? = null): Notification? {
        AlertEvaluator.evaluate(appContext, value, rate)
        val shown = shownNotification()
        // A new post leaves a new Notification object in the single slot, so an identity check
        // against the last one seen tells a new post from none; a cleared slot also gives null.
        return shown.takeIf { it !== lastShown }.also { lastShown = shown }
    }

    private fun Notification.body() = extras.getString(Notification.EXTRA_TEXT)!!

    /** Moves a stored fire time back, as if that much time had passed. */
    private fun age(key: String, minutes: Long) {
        val prefs = appContext.getSharedPreferences("lite_alert_state", 0)
        // commit writes at once, so the next evaluate sees the earlier time; a missing key starts
        // from 0 and goes negative.
        prefs.edit().putLong(key, prefs.getLong(key, 0L) - minutes * 60_000L).commit()
    }

    @Test
    fun informationalLowAndHighWithHourlyHeartbeat() {
        val low = evaluate(65)!!
        assertEquals(LiteNotifier.INFO_CHANNEL_ID, low.channelId)
        assertTrue(low.body().contains("a little low"))
        assertNull(evaluate(66))
        // Rewinding the informational fire time by an hour lets the same low reading post again.
        age("info_last_fired_at_ms", 60)
        assertNotNull(evaluate(66))
        // Climbing back from a low first closes that episode; the next high reading opens one.
        assertNull(evaluate(190))
        assertNull(shownNotification())
        assertTrue(evaluate(190)!!.body().contains("a little high"))
        evaluate(120)
        assertNull(shownNotification())
    }

    @Test
    fun actionableEpisodeEscalatesAndRecovers() {
        assertEquals(LiteNotifier.INFO_CHANNEL_ID, evaluate(68, -0.5)!!.channelId)
        evaluate(120)
        val tanking = evaluate(73, -2.0)!!
        assertEquals(LiteNotifier.ACTIONABLE_CHANNEL_ID, tanking.channelId)
        assertTrue(tanking.body().contains("low and dropping"))
        assertNull(evaluate(72, -2.0))
        // 69 posts again within the same falling episode, while 72 just before did not.
        assertNotNull(evaluate(69, -2.0))
        assertTrue(evaluate(50, -2.0)!!.body().contains("very low"))
        assertNull(evaluate(52, -1.0))
        // An actionable repeat is expected after 15 minutes, well short of the informational hour.
        age("actionable_last_fired_at_ms", 15)
        assertNotNull(evaluate(52, -1.0))

        assertNull(evaluate(75))
        assertNull(shownNotification())
        assertNotNull(evaluate(73, -2.0))
    }

    @Test
    fun silenceSuppressesThePostButRecordsItAndResetClearsState() {
        LiteAlertSilenceManager.silence(appContext, 10)
        // The silenced reading posts nothing, yet its severity and fire time are still stored.
        assertNull(evaluate(260))
        val (severity, lastFiredAt) = AlertEvaluator.debugState(appContext)
        assertEquals(Severity.RED, severity)
        assertTrue(lastFiredAt > 0L)

        AlertEvaluator.resetState(appContext)
        assertEquals(Severity.NONE to 0L, AlertEvaluator.debugState(appContext))
    }
}
