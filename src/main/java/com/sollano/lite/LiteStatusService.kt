/*
 * Keeps a foreground service alive that runs LiteCheckRunner every five minutes on a background
 * coroutine. The first onStartCommand promotes the service to foreground and starts the loop.
 * Later starts, such as the watchdog's nudges, only add one extra check. Every start re-arms
 * LiteAlarmScheduler. onDestroy cancels the scope and resets it to null, so the next start builds
 * a fresh loop.
 */
package com.sollano.lite

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import com.sollano.lite.auth.AuthPrefs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * The foreground-service half of Lite's background checking.
 *
 * While running, it runs [LiteCheckRunner] on its own timer and re-arms
 * [LiteAlarmScheduler] on every start. Start it via [ensureRunning]; it is
 * long-lived but OS-evictable, and [LiteWatchdogReceiver] nudges it back.
 */
class LiteStatusService : Service() {

    /**
     * SupervisorJob means a failing child does not cancel the scope's other children, so an extra
     * one-off check cannot end the periodic loop that way.
     */
    private var scope: CoroutineScope? = null

    override fun onCreate() {
        super.onCreate()
        ensureChannel(this)
        VoiceAlertEngine.init(this)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (scope == null) {
            // The SPECIAL_USE type is passed only on UPSIDE_DOWN_CAKE and later, where it is
            // defined. Older releases get 0, meaning no declared type.
            val fgsType = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE
            } else {
                0
            }
            // After startForegroundService the system requires startForeground within its time
            // limit, so it runs before the loop starts any work.
            ServiceCompat.startForeground(this, NOTIFICATION_ID, buildNotification(this), fgsType)
            scope = CoroutineScope(SupervisorJob() + Dispatchers.Default).also { s ->
                s.launch {
                    // The loop checks first and then waits, so a fresh start checks at once. For
                    // example, started at minute 0, checks run at about 0, 5 and 10, each later
                    // one also shifted by the previous runs' durations.
                    while (isActive) {
                        LiteCheckRunner.run(this@LiteStatusService)
                        delay(CHECK_INTERVAL_MS)
                    }
                }
            }
        } else {
            // Already running: run one more check, which waits for any check
            // already in flight.
            scope?.launch { LiteCheckRunner.run(this@LiteStatusService) }
        }
        // Re-arm the alarm chain on every start, not just the first.
        LiteAlarmScheduler.schedule(this)
        // START_STICKY asks the system to recreate the service after killing it. The recreated
        // start may carry a null intent, which this method never reads.
        return START_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        scope?.cancel()
        scope = null
        super.onDestroy()
    }

    companion object {
        private const val CHANNEL_ID = "lite_watching"
        private const val NOTIFICATION_ID = 2001
        private const val CHECK_INTERVAL_MS = 5 * 60_000L

        /** Starts this service, or nudges it if already running; start failures are swallowed. */
        fun ensureRunning(context: Context) {
            // Callers such as LiteWatchdogReceiver can therefore call this from a receiver without
            // guarding it.
            runCatching {
                ContextCompat.startForegroundService(context, Intent(context, LiteStatusService::class.java))
            }
        }

        private fun ensureChannel(context: Context) {
            val nm = context.getSystemService(NotificationManager::class.java) ?: return
            if (nm.getNotificationChannel(CHANNEL_ID) != null) return
            nm.createNotificationChannel(
                NotificationChannel(
                    CHANNEL_ID,
                    "Watching glucose",
                    NotificationManager.IMPORTANCE_LOW,
                ).apply {
                    description = "Keeps checking in the background so updates arrive promptly"
                    setShowBadge(false)
                },
            )
        }

        private fun buildNotification(context: Context): Notification =
            Notification.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(AuthPrefs.watchingLabel(context))
                .setContentText("Checking in every few minutes - nothing to do here")
                .setOngoing(true)
                .build()
    }
}
