/*
 * Drives a debug screen whose buttons post fixed notifications through LiteNotifier, feed typed
 * readings into AlertEvaluator, and start a one-time worker run or nudge LiteStatusService.
 * onCreate binds the six status and input views, wires each section's listeners, and then fills
 * the status texts through refreshSystemState. onResume repeats that refresh, so settings changed
 * elsewhere show on return. refreshSystemState reads permission, battery and evaluator state on
 * the main thread, then queries WorkManager on an IO coroutine and writes the worker label back on
 * the main thread.
 */
package com.sollano.lite.debug

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.work.WorkInfo
import androidx.work.WorkManager

import com.sollano.lite.AlertContent
import com.sollano.lite.AlertEvaluator
import com.sollano.lite.LiteNotifier
import com.sollano.lite.LiteStatusService
import com.sollano.lite.R
import com.sollano.lite.WorkScheduler

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Debug menu for testing notifications, alert logic, and worker/service
 * scheduling.
 */
class DebugMenuActivity : AppCompatActivity() {

    /**
     * Both inputs are read only when the evaluate button is clicked: the value must parse as an
     * Int, while the rate may be left blank.
     */
    private lateinit var manualValueInput: EditText
    private lateinit var manualRateInput: EditText
    private lateinit var notificationPermStatusText: TextView
    private lateinit var batteryStatusText: TextView
    private lateinit var periodicWorkStatusText: TextView
    private lateinit var alertStateStatusText: TextView

    /**
     * The views must be assigned before the setup calls, because setupSystemState calls
     * refreshSystemState at once, and that writes to these lateinit fields, which would throw if
     * they were still unset.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_debug_menu)

        manualValueInput = findViewById(R.id.manualValueInput)
        manualRateInput = findViewById(R.id.manualRateInput)
        notificationPermStatusText = findViewById(R.id.notificationPermStatusText)
        batteryStatusText = findViewById(R.id.batteryStatusText)
        periodicWorkStatusText = findViewById(R.id.periodicWorkStatusText)
        alertStateStatusText = findViewById(R.id.alertStateStatusText)

        setupNotificationTesting()
        setupAlertEvaluator()
        setupWorker()
        setupSystemState()

        findViewById<Button>(R.id.closeButton).setOnClickListener { finish() }
    }

    /**
     * Refreshing on every resume picks up permission or battery changes made in system settings
     * while this screen was in the background.
     */
    override fun onResume() {
        super.onResume()
        refreshSystemState()
    }

    // --- Section 1 -- Notification testing ------------------------------------

    private fun setupNotificationTesting() {
        // These two buttons hand fixed content straight to LiteNotifier, so no evaluator state is
        // read or changed.
        findViewById<Button>(R.id.forceInfoLowButton).setOnClickListener {
            LiteNotifier.showInformational(this, AlertContent.informational(65, isLow = true))
        }
        findViewById<Button>(R.id.forceInfoHighButton).setOnClickListener {
            LiteNotifier.showInformational(this, AlertContent.informational(195, isLow = false))
        }
        // These call LiteNotifier.showActionable() directly, bypassing AlertEvaluator.
        findViewById<Button>(R.id.forceActionableTankingButton).setOnClickListener {
            LiteNotifier.showActionable(this, AlertContent.actionable(65, isEmergency = false))
        }
        findViewById<Button>(R.id.forceActionableEmergencyButton).setOnClickListener {
            LiteNotifier.showActionable(this, AlertContent.actionable(48, isEmergency = true))
        }
        findViewById<Button>(R.id.forceStaleNotifyButton).setOnClickListener {
            // The content is built with a fixed age of 50 minutes and shown through the connection
            // path rather than the alert paths.
            LiteNotifier.showConnection(this, AlertContent.notifyStale(ageMinutes = 50L))
        }
        findViewById<Button>(R.id.cancelNotificationButton).setOnClickListener {
            LiteNotifier.cancel(this)
        }
    }

    // --- Section 2 -- Alert evaluator testing ---------------------------------

    private fun setupAlertEvaluator() {
        findViewById<Button>(R.id.evaluateValueButton).setOnClickListener {
            // toIntOrNull yields null for blank or non-integer text such as "12.5", so the prompt
            // is shown and the evaluator is never called.
            val value = manualValueInput.text.toString().toIntOrNull()
            if (value == null) {
                alertStateStatusText.text = "Enter a numeric value first."
                return@setOnClickListener
            }
            // A blank or malformed rate becomes null, while signed text such as "-1.5" parses to a
            // negative Double.
            val rate = manualRateInput.text.toString().toDoubleOrNull()  // null if blank
            AlertEvaluator.evaluate(this, value, rate)
            // The refresh runs after evaluate, so the severity and last-notified line reflect
            // whatever state the evaluator just stored.
            refreshSystemState()
        }
        findViewById<Button>(R.id.resetAlertStateButton).setOnClickListener {
            AlertEvaluator.resetState(this)
            refreshSystemState()
        }
    }

    // --- Section 3 -- Force glucose check -------------------------------------

    private fun setupWorker() {
        findViewById<Button>(R.id.runWorkerNowButton).setOnClickListener {
            WorkScheduler.runOnce(this)
            // This text is set as soon as the run is enqueued and does not confirm that the worker
            // actually ran.
            periodicWorkStatusText.text = "Background worker: one-time run enqueued - check the notification shortly."
        }
        findViewById<Button>(R.id.nudgeServiceButton).setOnClickListener {
            LiteStatusService.ensureRunning(this)
            periodicWorkStatusText.text = "LiteStatusService nudged - check logcat for LiteCheckRunner output."
        }
    }

    // --- Section 4 -- System state --------------------------------------------

    private fun setupSystemState() {
        findViewById<Button>(R.id.refreshStatusButton).setOnClickListener { refreshSystemState() }
        refreshSystemState()
    }

    private fun refreshSystemState() {
        // 1. Notification permission (POST_NOTIFICATIONS, API 33+).
        val notifGranted = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            ContextCompat.checkSelfPermission(
                this, Manifest.permission.POST_NOTIFICATIONS
            ) == PackageManager.PERMISSION_GRANTED
        notificationPermStatusText.text =
            "Notification permission: ${if (notifGranted) "granted" else "NOT granted"}"

        // 2. Battery optimization.
        val pm = getSystemService(PowerManager::class.java)
        // A true result means the package is exempt from battery optimizations.
        val batteryOk = pm.isIgnoringBatteryOptimizations(packageName)
        batteryStatusText.text =
            "Battery optimization: ${if (batteryOk) "whitelisted (unrestricted)" else "NOT whitelisted"}"

        // 3. Alert evaluator state.
        val (level, lastFiredAt) = AlertEvaluator.debugState(this)
        // A timestamp of 0 is shown as "never"; otherwise whole minutes come from integer
        // division, so 150,000 ms ago gives 150,000 / 60,000 = 2 min ago.
        val ago = if (lastFiredAt == 0L) "never" else "${(System.currentTimeMillis() - lastFiredAt) / 60_000} min ago"
        // The thresholds shown here are literal text and are not read from AlertEvaluator.
        alertStateStatusText.text =
            "Last display severity: ${level.label} (last notified: $ago)\n" +
            "Display thresholds: red ≤60 or ≥250, yellow <70 or >180\n" +
            "Actionable thresholds (CriticalLowMath): emergency ≤55, tanking ≤73 falling ≤-1.0/min"

        // 4. Periodic worker status (async WorkManager query).
        lifecycleScope.launch {
            // Future.get() blocks, so the call runs on Dispatchers.IO; runCatching turns any
            // failure into an empty list, which is then shown as "not scheduled".
            val infos = withContext(Dispatchers.IO) {
                runCatching {
                    WorkManager.getInstance(this@DebugMenuActivity)
                        .getWorkInfosForUniqueWork("lite_glucose_check_periodic")
                        .get()
                }.getOrDefault(emptyList())
            }
            // Only the first WorkInfo of the unique work is considered, and an empty list gives a
            // null state.
            val state = infos.firstOrNull()?.state
            val stateLabel = state?.name ?: "not scheduled"
            // Only the ENQUEUED state gets the waiting note; RUNNING, CANCELLED and the other
            // states show their bare names.
            val note = if (state == WorkInfo.State.ENQUEUED) " (backstop - waiting for next 15-min window)" else ""
            // This write runs back on the main thread, and lifecycleScope cancels the coroutine if
            // the activity is destroyed before the query returns.
            periodicWorkStatusText.text = "Periodic worker state: $stateLabel$note"
        }
    }
}
