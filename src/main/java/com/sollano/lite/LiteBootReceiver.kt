package com.sollano.lite

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

/**
 * Restarts [LiteStatusService] and re-schedules the alarm after a reboot or after the
 * app package is replaced.
 */
class LiteBootReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            // The quick-boot action has no Intent constant, so it is matched by its raw string and
            // handled like a normal boot.
            Intent.ACTION_BOOT_COMPLETED,
            "android.intent.action.QUICKBOOT_POWERON",
            Intent.ACTION_MY_PACKAGE_REPLACED -> {
                Log.d(TAG, "Received ${intent.action} - ensuring LiteStatusService is running")
                LiteStatusService.ensureRunning(context)
                // Android clears alarms on reboot, so they have to be scheduled again here.
                LiteAlarmScheduler.schedule(context)
            }
        }
    }

    companion object {
        private const val TAG = "LiteBootReceiver"
    }
}
