/*
 * Runs single LiteCheckRunner checks against readings the rule serves and checks the result, the
 * stored fetch flag, the alert state and any notification left, from fresh readings to data old
 * enough to be only noted or to raise a connection alert.
 */
package com.sollano.lite

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LiteCheckRunnerTest {
    @get:Rule val backend = BackendRule()

    @Before
    fun grant() = grantNotificationPermission()

    private fun check() = runBlocking { LiteCheckRunner.run(appContext) }

    @Test
    fun failedFetchReturnsNullAndIsRecorded() {
        // Nobody is signed in, so the check returns null and records the failure.
        assertNull(check())
        assertTrue(LiteStatePrefs.lastFetchFailed(appContext))
    }

    @Test
    fun freshDataGoesToAlertEvaluation() {
        // Pairs are (minutes ago, sgv); the readings come back oldest first, and the evaluation
        // ends at YELLOW on the informational channel.
        backend.signedInOwnerWith(6 to 190, 1 to 200)
        assertEquals(listOf(190, 200), check()!!.map { it.sgv })
        assertFalse(LiteStatePrefs.lastFetchFailed(appContext))
        assertEquals(Severity.YELLOW, AlertEvaluator.debugState(appContext).first)
        assertEquals(LiteNotifier.INFO_CHANNEL_ID, shownNotification()!!.channelId)
    }

    @Test
    fun quietlyStaleDataSetsTheQuietMessageOnly() {
        // A 20-minute-old 250 only sets the quiet message and raises no high alert.
        backend.signedInOwnerWith(20 to 250)
        check()
        assertEquals(AlertContent.quietlyStale(20), LiteStatePrefs.quietStaleMessage(appContext))
        assertNull(shownNotification())
    }

    @Test
    fun notifyStalePostsOnceEveryFifteenMinutesAndNotWhileSilenced() {
        backend.signedInOwnerWith(50 to 120)
        check()
        assertEquals(LiteNotifier.CONNECTION_CHANNEL_ID, shownNotification()!!.channelId)
        LiteNotifier.cancel(appContext)
        // A second check right away posts nothing, since 15 minutes have not passed.
        check()
        assertNull(shownNotification())

        val sixteenMinutesAgo = System.currentTimeMillis() - 16 * 60_000L
        LiteStatePrefs.setNotifyStaleLastFiredAt(appContext, sixteenMinutesAgo)
        // Sixteen minutes have passed, but while silenced the post is skipped and the fire time
        // still moves forward.
        LiteAlertSilenceManager.silence(appContext, 10)
        check()
        assertNull(shownNotification())
        assertTrue(LiteStatePrefs.notifyStaleLastFiredAt(appContext)!! > sixteenMinutesAgo)
    }
}
