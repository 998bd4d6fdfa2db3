package com.sollano.lite

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.SystemClock

/**
 * Arms the watchdog alarm that wakes [LiteWatchdogReceiver] about every 15 minutes. The
 * PendingIntent is always the same one, so scheduling again replaces the pending alarm.
 */
object LiteAlarmScheduler {
    private const val INTERVAL_MS = 15L * 60L * 1000L

    fun schedule(context: Context) {
        val intent = Intent(context, LiteWatchdogReceiver::class.java)
            .setAction(LiteWatchdogReceiver.ACTION_WATCHDOG)
        val pending = PendingIntent.getBroadcast(
            context,
            0,
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        // Inexact and allowed while idle: no exact-alarm permission is needed.
        context.getSystemService(AlarmManager::class.java).setAndAllowWhileIdle(
            AlarmManager.ELAPSED_REALTIME_WAKEUP,
            SystemClock.elapsedRealtime() + INTERVAL_MS,
            pending,
        )
    }
}
