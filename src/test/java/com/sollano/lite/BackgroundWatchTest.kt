package com.sollano.lite

import android.app.AlarmManager
import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BackgroundWatchTest {
    private val alarms get() = shadowOf(appContext.getSystemService(AlarmManager::class.java))

    @Test
    fun watchdogAlarmStartsTheServiceAndRearms() {
        LiteAlarmScheduler.schedule(appContext)
        LiteAlarmScheduler.schedule(appContext)
        assertEquals(1, alarms.scheduledAlarms.size)
        val fired = shadowOf(alarms.scheduledAlarms[0].operation).savedIntent
        assertEquals(LiteWatchdogReceiver.ACTION_WATCHDOG, fired.action)
        assertEquals(LiteWatchdogReceiver::class.java.name, fired.component?.className)

        alarms.fireAlarm(alarms.scheduledAlarms[0])
        LiteWatchdogReceiver().onReceive(appContext, fired)
        val started = shadowOf(appContext as android.app.Application).nextStartedService
        assertEquals(LiteStatusService::class.java.name, started.component?.className)
        assertEquals(1, alarms.scheduledAlarms.size)
    }
}
