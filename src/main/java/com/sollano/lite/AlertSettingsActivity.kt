/*
 * Screen for running a manual check, snoozing alerts and choosing which voice alerts speak. Each
 * control writes straight through to LiteAlertSilenceManager or VoiceAlertPrefs. The snooze label
 * is recomputed from the manager after every change and on resume, so the screen keeps no state of
 * its own. createIntent builds the explicit intent that opens it.
 */
package com.sollano.lite

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch

class AlertSettingsActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_alert_settings)
        setupCheckNow()
        setupSnooze()
        setupVoiceToggles()
    }

    /**
     * A snooze may have expired or changed while the screen was hidden, so the label is refreshed
     * each time the screen returns.
     */
    override fun onResume() {
        super.onResume()
        updateSnoozeStatus()
    }

    private fun setupCheckNow() {
        // The button both schedules a one-off WorkScheduler run and runs LiteCheckRunner directly.
        // That coroutine lives in lifecycleScope, so it is cancelled if the activity is destroyed
        // first.
        findViewById<Button>(R.id.checkNowButton).setOnClickListener {
            WorkScheduler.runOnce(applicationContext)
            lifecycleScope.launch {
                LiteCheckRunner.run(applicationContext)
            }
        }
    }

    private fun setupSnooze() {
        // Each button passes its length in minutes to the silence manager and then refreshes the
        // label.
        findViewById<Button>(R.id.snooze10Button).setOnClickListener { snooze(10) }
        findViewById<Button>(R.id.snooze15Button).setOnClickListener { snooze(15) }
        findViewById<Button>(R.id.snooze30Button).setOnClickListener { snooze(30) }
        findViewById<Button>(R.id.snooze60Button).setOnClickListener { snooze(60) }
        findViewById<Button>(R.id.cancelSnoozeButton).setOnClickListener {
            LiteAlertSilenceManager.cancelSilence(applicationContext)
            updateSnoozeStatus()
        }
    }

    private fun snooze(minutes: Int) {
        LiteAlertSilenceManager.silence(applicationContext, minutes)
        updateSnoozeStatus()
    }

    /**
     * The cancel button shows only while the remaining minutes are positive; zero or less shows
     * the not-snoozed text and hides the button.
     */
    private fun updateSnoozeStatus() {
        val statusText = findViewById<TextView>(R.id.snoozeStatusText)
        val cancelButton = findViewById<Button>(R.id.cancelSnoozeButton)
        val remaining = LiteAlertSilenceManager.getRemainingMinutes(applicationContext)
        if (remaining > 0) {
            statusText.text = getString(R.string.alert_settings_snoozed, remaining)
            cancelButton.visibility = View.VISIBLE
        } else {
            statusText.text = getString(R.string.alert_settings_not_snoozed)
            cancelButton.visibility = View.GONE
        }
    }

    private fun setupVoiceToggles() {
        val masterSwitch = findViewById<Switch>(R.id.voiceMasterSwitch)
        val actionableSwitch = findViewById<Switch>(R.id.voiceActionableSwitch)
        val informationalSwitch = findViewById<Switch>(R.id.voiceInformationalSwitch)
        val connectionSwitch = findViewById<Switch>(R.id.voiceConnectionSwitch)

        // Switches are set from the stored prefs before any listener is attached, so this initial
        // sync does not write anything back.
        masterSwitch.isChecked = VoiceAlertPrefs.isMasterEnabled(applicationContext)
        actionableSwitch.isChecked = VoiceAlertPrefs.isCategoryEnabled(applicationContext, VoiceAlertCategory.ACTIONABLE)
        informationalSwitch.isChecked = VoiceAlertPrefs.isCategoryEnabled(applicationContext, VoiceAlertCategory.INFORMATIONAL)
        connectionSwitch.isChecked = VoiceAlertPrefs.isCategoryEnabled(applicationContext, VoiceAlertCategory.CONNECTION)

        // Turning voice on also initialises VoiceAlertEngine, while turning it off only saves the
        // flag. Category switches save on their own, apart from the master switch.
        masterSwitch.setOnCheckedChangeListener { _, enabled ->
            VoiceAlertPrefs.setMasterEnabled(applicationContext, enabled)
            if (enabled) VoiceAlertEngine.init(applicationContext)
        }
        actionableSwitch.setOnCheckedChangeListener { _, enabled ->
            VoiceAlertPrefs.setCategoryEnabled(applicationContext, VoiceAlertCategory.ACTIONABLE, enabled)
        }
        informationalSwitch.setOnCheckedChangeListener { _, enabled ->
            VoiceAlertPrefs.setCategoryEnabled(applicationContext, VoiceAlertCategory.INFORMATIONAL, enabled)
        }
        connectionSwitch.setOnCheckedChangeListener { _, enabled ->
            VoiceAlertPrefs.setCategoryEnabled(applicationContext, VoiceAlertCategory.CONNECTION, enabled)
        }
    }

    companion object {
        /**
         * Carries no extras, since the screen reads all of its state from the managers when it
         * opens.
         */
        fun createIntent(context: Context): Intent {
            return Intent(context, AlertSettingsActivity::class.java)
        }
    }
}
