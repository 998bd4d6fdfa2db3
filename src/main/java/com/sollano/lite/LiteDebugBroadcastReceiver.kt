package com.sollano.lite

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

/**
 * Receives debug state change broadcasts from Vitamin.
 *
 * The broadcast carries an "isActive" boolean extra, which the receiver forwards to
 * [InjectedDataDetector.updateFromBroadcast]; that cached value is the fallback when
 * the ContentProvider is unreachable.
 */
class LiteDebugBroadcastReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // Any other action is ignored and leaves the cached state unchanged.
        if (intent.action == "com.sollano.app.DEBUG_STATE_CHANGED") {
            // A broadcast without the extra reads as false, which marks injection inactive in the
            // cache.
            val isActive = intent.getBooleanExtra("isActive", false)
            Log.d(TAG, "Received DEBUG_STATE_CHANGED: isActive=$isActive")
            // Update the cached state in InjectedDataDetector so it has a current value
            // even if the ContentProvider is unreachable.
            InjectedDataDetector.updateFromBroadcast(isActive)
            // Let MainActivity know the debug state changed.
            MainActivity.notifyDebugStateChanged()
        }
    }

    companion object {
        private const val TAG = "LiteDebugReceiver"
    }
}
