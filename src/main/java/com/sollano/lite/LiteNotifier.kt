/*
 * Turns an AlertContent.Message into a posted notification. The caller picks the channel through
 * showInformational, showActionable or showConnection, which differ only in the channel ID they
 * pass to post. post creates any missing channels itself, so callers need no setup step. It then
 * builds a tap intent and marks every text when InjectedDataDetector reports an active test. It
 * posts only if notification permission is granted.
 */
package com.sollano.lite

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationManagerCompat

/**
 * Posts Lite's glucose and connection alerts as notifications, one channel per
 * kind of alert, all sharing a single notification slot.
 */
object LiteNotifier {
    const val ACTIONABLE_CHANNEL_ID = "lite_actionable"
    const val INFO_CHANNEL_ID = "lite_informational"
    const val CONNECTION_CHANNEL_ID = "lite_connection"
    /**
     * Shared by post and cancel, so a check-in alert posted after an informational one replaces it
     * rather than stacking beside it.
     */
    private const val NOTIFICATION_ID = 1001

    /**
     * Each channel is created only when the manager has none with that ID, so repeated calls leave
     * existing channels untouched.
     */
    fun ensureChannels(context: Context) {
        val nm = context.getSystemService(NotificationManager::class.java)
        if (nm.getNotificationChannel(INFO_CHANNEL_ID) == null) {
            nm.createNotificationChannel(
                NotificationChannel(INFO_CHANNEL_ID, "Glucose updates", NotificationManager.IMPORTANCE_LOW).apply {
                    description = "Alex's glucose is outside the routine 70-180 range - informational only"
                },
            )
        }
        // This is the only one of the three channels with high importance and vibration.
        if (nm.getNotificationChannel(ACTIONABLE_CHANNEL_ID) == null) {
            nm.createNotificationChannel(
                NotificationChannel(ACTIONABLE_CHANNEL_ID, "Check-in alerts", NotificationManager.IMPORTANCE_HIGH).apply {
                    description = "Alex is low and dropping, or very low - worth checking in on him for"
                    enableVibration(true)
                },
            )
        }
        if (nm.getNotificationChannel(CONNECTION_CHANNEL_ID) == null) {
            nm.createNotificationChannel(
                NotificationChannel(CONNECTION_CHANNEL_ID, "Connection updates", NotificationManager.IMPORTANCE_LOW).apply {
                    description = "Haven't heard from Alex's app in a while - usually not a big deal"
                },
            )
        }
    }

    // Channel/vibration behavior only takes effect at channel creation time, so
    // the urgency lives in which channel the alert posts to.
    fun showInformational(context: Context, message: AlertContent.Message) = post(context, INFO_CHANNEL_ID, message)
    fun showActionable(context: Context, message: AlertContent.Message) = post(context, ACTIONABLE_CHANNEL_ID, message)

    // Connection problems get their own low-importance channel so they are
    // never mistaken for an actionable glucose check-in.
    fun showConnection(context: Context, message: AlertContent.Message) = post(context, CONNECTION_CHANNEL_ID, message)

    private fun post(context: Context, channelId: String, message: AlertContent.Message) {
        // Called on every post so the target channel exists before the builder names it.
        ensureChannels(context)
        val tapIntent = Intent(context, MainActivity::class.java).apply {
            // NEW_TASK is needed because the context may not be an activity, and CLEAR_TOP brings
            // an existing MainActivity forward.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        }
        val pending = PendingIntent.getActivity(
            context,
            0,
            tapIntent,
            PendingIntent.FLAG_IMMUTABLE,
        )

        // When a test is active, the title, collapsed text, expanded text and subtext all carry a
        // marker, so injected values cannot pass for real readings in any view.
        val injected = InjectedDataDetector.isTestActive(context)

        val title = if (injected) "[INJECTED] ${message.title}" else message.title
        val body = if (injected) "[INJECTED TEST DATA] ${message.body}" else message.body
        // The banner goes in front of the already-prefixed body, so in test mode the expanded text
        // shows the marker twice.
        val bigText = if (injected) "🚨 * INJECTED TEST DATA ACTIVE * (NOT REAL CGM DATA) 🚨\n\n$body" else message.body

        val builder = Notification.Builder(context, channelId)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(Notification.BigTextStyle().bigText(bigText))
            .setCategory(Notification.CATEGORY_STATUS)
            .setAutoCancel(true)
            .setContentIntent(pending)

        if (injected) {
            builder.setSubText("🚨 INJECTED TEST DATA (NOT REAL)")
        }

        val notification = builder.build()

        // Only post when the POST_NOTIFICATIONS runtime permission is granted.
        val granted = ActivityCompat.checkSelfPermission(
            context,
            android.Manifest.permission.POST_NOTIFICATIONS,
        ) == PackageManager.PERMISSION_GRANTED
        // Without the grant the alert is dropped with no error, though the channel was still
        // created.
        if (granted) {
            NotificationManagerCompat.from(context).notify(NOTIFICATION_ID, notification)
        }
    }

    /**
     * Removes whichever alert is showing, since all three channels post under the same ID.
     */
    fun cancel(context: Context) {
        NotificationManagerCompat.from(context).cancel(NOTIFICATION_ID)
    }
}
