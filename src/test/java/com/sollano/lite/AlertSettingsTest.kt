/*
 * Builds AlertSettingsActivity and checks its snooze status line and cancel button, the check-now
 * button, the silence timer's minute rounding, and the voice switches loading and saving
 * VoiceAlertPrefs.
 */
package com.sollano.lite

import android.view.View
import android.widget.Button
import android.widget.Switch
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AlertSettingsTest {

    @Test
    fun snoozeShowsItsMinutesAndCancelClearsIt() {
        val activity = Robolectric.buildActivity(AlertSettingsActivity::class.java).setup().get()
        val status = activity.findViewById<TextView>(R.id.snoozeStatusText)
        val cancel = activity.findViewById<Button>(R.id.cancelSnoozeButton)
        assertEquals("Alerts are on", status.text.toString())
        assertEquals(View.GONE, cancel.visibility)

        // The 30-minute button starts a silence and redraws the status at once, bringing up the
        // cancel button.
        activity.findViewById<Button>(R.id.snooze30Button).performClick()
        assertEquals("Alerts snoozed - 30 min left", status.text.toString())
        assertEquals(View.VISIBLE, cancel.visibility)
        assertTrue(LiteAlertSilenceManager.isSilenced(appContext))

        cancel.performClick()
        assertEquals("Alerts are on", status.text.toString())
        assertEquals(View.GONE, cancel.visibility)
        assertFalse(LiteAlertSilenceManager.isSilenced(appContext))
    }

    @Test
    fun checkNowRunsACheck() {
        val activity = Robolectric.buildActivity(AlertSettingsActivity::class.java).setup().get()
        // This class has no backend rule and nothing is signed in, so the check is expected to end
        // as a failed fetch; the flag turning true shows the button ran one.
        activity.findViewById<Button>(R.id.checkNowButton).performClick()
        waitUntil { LiteStatePrefs.lastFetchFailed(appContext) }
    }

    @Test
    fun silenceRoundsRemainingMinutesUpAndEndsOnTime() {
        assertEquals(0, LiteAlertSilenceManager.getRemainingMinutes(appContext))
        LiteAlertSilenceManager.silence(appContext, 10)
        // The 5 ms sleep leaves just under 10 minutes, for example 599,995 ms, and rounding up
        // gives (599,995 + 59,999) / 60,000 = 10, where plain division would give 9.
        Thread.sleep(5)
        assertTrue(LiteAlertSilenceManager.isSilenced(appContext))
        assertEquals(10, LiteAlertSilenceManager.getRemainingMinutes(appContext))
        // Zero minutes stores the current time, so the remaining time is at most 0 and the silence
        // has already ended.
        LiteAlertSilenceManager.silence(appContext, 0)
        assertFalse(LiteAlertSilenceManager.isSilenced(appContext))
        assertEquals(0, LiteAlertSilenceManager.getRemainingMinutes(appContext))
    }

    @Test
    fun voiceSwitchesStartFromSavedChoicesAndSaveChanges() {
        // Saved before the activity is built, so the connection switch must start from the stored
        // choice.
        VoiceAlertPrefs.setCategoryEnabled(appContext, VoiceAlertCategory.CONNECTION, true)
        val activity = Robolectric.buildActivity(AlertSettingsActivity::class.java).setup().get()
        val master = activity.findViewById<Switch>(R.id.voiceMasterSwitch)
        // Without saved choices the master and informational switches are expected off and the
        // actionable one on.
        assertFalse(master.isChecked)
        assertTrue(activity.findViewById<Switch>(R.id.voiceActionableSwitch).isChecked)
        assertFalse(activity.findViewById<Switch>(R.id.voiceInformationalSwitch).isChecked)
        assertTrue(activity.findViewById<Switch>(R.id.voiceConnectionSwitch).isChecked)

        // Each click is expected to write its new state straight to the preferences.
        master.performClick()
        activity.findViewById<Switch>(R.id.voiceInformationalSwitch).performClick()
        assertTrue(VoiceAlertPrefs.isMasterEnabled(appContext))
        assertTrue(VoiceAlertPrefs.isCategoryEnabled(appContext, VoiceAlertCategory.INFORMATIONAL))
    }
}
