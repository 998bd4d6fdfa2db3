/*
 * Covers what keeps the background watch running: the watchdog alarm and its receiver,
 * LiteStatusService as a foreground service that checks on each start, the boot receiver, and the
 * one-off and periodic WorkManager jobs. Signing in or clearing AuthPrefs decides whether a check
 * succeeds.
 */
package com.sollano.lite

import android.app.AlarmManager
import android.app.Notification
import android.content.Intent
import androidx.work.WorkInfo
import com.sollano.lite.auth.AuthPrefs
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BackgroundWatchTest {
    @get:Rule val backend = BackendRule()

    private val alarms get() = shadowOf(appContext.getSystemService(AlarmManager::class.java))
    private val app get() = shadowOf(RuntimeEnvironment.getApplication())

    @Test
    fun watchdogAlarmStartsTheServiceAndRearms() {
        LiteAlarmScheduler.schedule(appContext)
        // Both calls build an equal PendingIntent, so the second replaces the first and one alarm
        // remains.
        LiteAlarmScheduler.schedule(appContext)
        assertEquals(1, alarms.scheduledAlarms.size)
        val fired = shadowOf(alarms.scheduledAlarms[0].operation).savedIntent
        assertEquals(LiteWatchdogReceiver.ACTION_WATCHDOG, fired.action)
        assertEquals(LiteWatchdogReceiver::class.java.name, fired.component?.className)

        alarms.fireAlarm(alarms.scheduledAlarms[0])
        // The receiver is run directly with the intent the alarm carries; it must start the
        // service and arm the next alarm, which again replaces the old one.
        LiteWatchdogReceiver().onReceive(appContext, fired)
        assertEquals(LiteStatusService::class.java.name, app.nextStartedService.component?.className)
        assertEquals(1, alarms.scheduledAlarms.size)
    }

    @Test
    fun statusServiceGoesForegroundChecksAndChecksOnceMoreOnEachStart() {
        // Start id 1 is the first start; nobody is signed in yet, so the check it runs fails.
        val service = Robolectric.buildService(LiteStatusService::class.java).create().startCommand(0, 1)
        val notification = shadowOf(service.get()).lastForegroundNotification
        assertEquals("Watching", notification.extras.getString(Notification.EXTRA_TITLE))
        waitUntil { LiteStatePrefs.lastFetchFailed(appContext) }
        // Starting the service also arms the watchdog alarm.
        assertEquals(1, alarms.scheduledAlarms.size)

        signIn("sam@example.com", "sam-pass")
        // A second start after signing in must run a fresh check, which now succeeds.
        service.startCommand(0, 2)
        waitUntil { !LiteStatePrefs.lastFetchFailed(appContext) }
        service.destroy()
    }

    @Test
    fun bootStartsTheServiceAndArmsTheAlarmOtherActionsDoNothing() {
        // Any action other than boot completed is ignored: no service starts and no alarm is set.
        LiteBootReceiver().onReceive(appContext, Intent(Intent.ACTION_SCREEN_ON))
        assertNull(app.nextStartedService)
        assertEquals(0, alarms.scheduledAlarms.size)

        // Sent as a real broadcast limited to this package, so the receiver gets it through the
        // system.
        appContext.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(appContext.packageName))
        waitUntil { alarms.scheduledAlarms.size == 1 }
        assertEquals(LiteStatusService::class.java.name, app.nextStartedService.component?.className)
    }

    @Test
    fun workerRetriesWhenTheFetchFailsAndPeriodicWorkIsEnqueuedOnce() {
        // A new process has no WorkManager yet; Robolectric keeps an earlier test's, bound to its
        // Application, so forget it and let LiteApplication configure one for this test.
        WorkManagerImpl.setDelegate(null)
        WorkManagerImpl::class.java.getDeclaredField("sDefaultInstance").apply { isAccessible = true }.set(null, null)
        val work = WorkManager.getInstance(appContext)
        // The unique one-off work is expected to hold exactly one entry, which single enforces.
        fun once() = work.getWorkInfosForUniqueWork("lite_glucose_check_once").get().single()

        signIn("sam@example.com", "sam-pass")
        WorkScheduler.runOnce(appContext)
        waitUntil { once().state == WorkInfo.State.SUCCEEDED }
        // Without stored sign-in the fetch fails and the worker asks for a retry: one attempt
        // counted and the work back in ENQUEUED.
        AuthPrefs.clear(appContext)
        WorkScheduler.runOnce(appContext)
        waitUntil { once().runAttemptCount == 1 && once().state == WorkInfo.State.ENQUEUED }

        WorkScheduler.schedulePeriodic(appContext)
        // Scheduling twice under the unique name keeps a single periodic job.
        WorkScheduler.schedulePeriodic(appContext)
        assertEquals(1, work.getWorkInfosForUniqueWork("lite_glucose_check_periodic").get().size)
    }
}
