/*
 * Checks LiteNotifier's three kinds: without notification permission nothing is posted though all
 * three channels exist, with it each kind lands on its own channel in one shared slot, and while
 * injected data is active every text is marked.
 */
package com.sollano.lite

import android.app.Notification
import android.app.NotificationManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LiteNotifierTest {
    private val message = AlertContent.Message("Title", "Body")

    @After
    fun endInjectedTest() = InjectedDataDetector.updateFromBroadcast(false)

    @Test
    fun eachKindPostsOnItsChannelInOneSlotOnlyWithPermission() {
        LiteNotifier.showActionable(appContext, message)
        // shownNotification uses singleOrNull, so the checks below also prove each post replaces
        // the last instead of adding one.
        assertNull(shownNotification())
        assertEquals(3, appContext.getSystemService(NotificationManager::class.java).notificationChannels.size)

        grantNotificationPermission()
        LiteNotifier.showInformational(appContext, message)
        assertEquals(LiteNotifier.INFO_CHANNEL_ID, shownNotification()!!.channelId)
        LiteNotifier.showActionable(appContext, message)
        assertEquals(LiteNotifier.ACTIONABLE_CHANNEL_ID, shownNotification()!!.channelId)
        LiteNotifier.showConnection(appContext, message)
        assertEquals(LiteNotifier.CONNECTION_CHANNEL_ID, shownNotification()!!.channelId)
        LiteNotifier.cancel(appContext)
        assertNull(shownNotification())
    }

    @Test
    fun injectedTestDataMarksEveryText() {
        grantNotificationPermission()
        // Sets the detector's flag directly; @After clears it so later tests see unmarked texts.
        InjectedDataDetector.updateFromBroadcast(true)
        LiteNotifier.showInformational(appContext, message)
        val extras = shownNotification()!!.extras
        assertEquals("[INJECTED] Title", extras.getString(Notification.EXTRA_TITLE))
        assertEquals("[INJECTED TEST DATA] Body", extras.getString(Notification.EXTRA_TEXT))
        assertEquals("🚨 INJECTED TEST DATA (NOT REAL)", extras.getString(Notification.EXTRA_SUB_TEXT))
        // The big text holds the banner line, a blank line and then the marked body.
        assertEquals(
            "🚨 * INJECTED TEST DATA ACTIVE * (NOT REAL CGM DATA) 🚨\n\n[INJECTED TEST DATA] Body",
            extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString(),
        )
    }
}
