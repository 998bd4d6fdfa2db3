/*
 * Handles the watchdog alarm by starting or nudging LiteStatusService and scheduling the next
 * alarm, so the chain continues even after the service was killed.
 */
package com.sollano.lite

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

/**
 * Watchdog alarm receiver: re-drives [LiteStatusService] and re-arms
 * [LiteAlarmScheduler]. It does no glucose work itself.
 */
class LiteWatchdogReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // Any other action is ignored, so only the watchdog broadcast drives this work.
        if (intent.action != ACTION_WATCHDOG) return
        Log.d(TAG, "watchdog alarm fired - nudging LiteStatusService and rescheduling")
        LiteStatusService.ensureRunning(context)
        LiteAlarmScheduler.schedule(context)
    }

    companion object {
        const val ACTION_WATCHDOG = "com.sollano.lite.action.WATCHDOG_ALARM"
        private const val TAG = "LiteWatchdog"
    }
}
