/*
 * Shows the signed-in account's settings: its email, which owner's data stream is being watched,
 * other accessible streams to switch to, log out, and password-confirmed account deletion.
 * onCreate wires the views and buttons, then renders the current selection straight from
 * AuthPrefs. It then fetches the accessible streams on the IO dispatcher, drops the selected
 * owner, and builds one row per remaining stream. Tapping a row saves that owner and restarts
 * MainActivity in a cleared task. Logging out or a successful delete clears AuthPrefs and restarts
 * at LoginActivity the same way. The row helpers are Activity extensions, so other screens can
 * build the same list.
 */
package com.sollano.lite.account

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope

import com.sollano.lite.AheadBackendClient
import com.sollano.lite.MainActivity
import com.sollano.lite.R
import com.sollano.lite.auth.AuthPrefs
import com.sollano.lite.auth.LoginActivity

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AccountSettingsActivity : AppCompatActivity() {

    /**
     * Both views are lateinit and assigned in onCreate before any method that reads them can run.
     */
    private lateinit var watchingLabel: TextView
    private lateinit var otherStreamsContainer: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_account_settings)

        watchingLabel = findViewById(R.id.watchingLabel)
        otherStreamsContainer = findViewById(R.id.otherStreamsContainer)

        findViewById<View>(R.id.backButton).setOnClickListener { finish() }

        findViewById<TextView>(R.id.accountEmailText).text =
            AuthPrefs.email(this) ?: "—"

        // Reads only local prefs, so the current selection shows before the network fetch below
        // finishes.
        renderCurrentStream()

        findViewById<View>(R.id.logOutButton).setOnClickListener { confirmLogOut() }
        findViewById<View>(R.id.deleteAccountButton).setOnClickListener { promptDeleteAccount() }

        loadOtherStreams()
    }

    private fun renderCurrentStream() {
        val selectedEmail = AuthPrefs.selectedOwnerEmail(this)
        // Self means the selected email is non-null and equals the account email. "a@x" selected
        // by account "a@x" gives "My own data" over "a@x". A selected "b@x" gives "b@x" over
        // "Shared with you". Nothing selected gives "—" over "Shared with you".
        val isSelf = selectedEmail != null && selectedEmail == AuthPrefs.email(this)
        watchingLabel.text = if (isSelf) "My own data" else selectedEmail ?: "—"
        findViewById<TextView>(R.id.watchingSubtitle).text =
            if (isSelf) selectedEmail ?: "" else "Shared with you"
    }

    private fun loadOtherStreams() {
        lifecycleScope.launch {
            try {
                // The fetch runs off the main thread, and the code after it resumes in
                // lifecycleScope, so the view updates run on the main thread. The coroutine is
                // cancelled when the activity is destroyed.
                val accessible = withContext(Dispatchers.IO) {
                    AheadBackendClient.fetchAccessibleStreams(this@AccountSettingsActivity)
                }
                // Read after the fetch returns, so it filters against the selection current at
                // that moment. With no selected owner, no stream is filtered out.
                val currentOwnerId = AuthPrefs.selectedOwnerId(this@AccountSettingsActivity)
                // Skip the stream that is already selected.
                val others = accessible.filter { it.ownerId != currentOwnerId }
                renderOtherStreams(others)
            } catch (e: Exception) {
                // Non-fatal; the switcher is left unchanged if this fails.
            }
        }
    }

    private fun renderOtherStreams(streams: List<AheadBackendClient.AccessibleStream>) {
        // An empty list hides the container but leaves any rows from an earlier render in place.
        if (streams.isEmpty()) {
            otherStreamsContainer.visibility = View.GONE
            return
        }
        // Clearing first keeps a second render from duplicating the header and rows.
        otherStreamsContainer.removeAllViews()
        otherStreamsContainer.visibility = View.VISIBLE
        val header = TextView(this).apply {
            text = "SWITCH TO"
            setTextColor(getColor(R.color.muted))
            textSize = 11f
            letterSpacing = 0.1f
            setPadding(0, 0, 0, 8)
        }
        otherStreamsContainer.addView(header)
        streams.forEach { addStreamRow(otherStreamsContainer, it) }
    }

    private fun confirmLogOut() {
        AlertDialog.Builder(this)
            .setTitle("Log out?")
            .setMessage("This device will stop checking for glucose updates until you log back in.")
            .setPositiveButton("Log out") { _, _ ->
                AuthPrefs.clear(this)
                goToLogin()
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    private fun promptDeleteAccount() {
        val passwordInput = EditText(this).apply {
            hint = "Your password"
            inputType = android.text.InputType.TYPE_CLASS_TEXT or
                android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD
        }
        val dialogContent = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(48, 24, 48, 0)
            addView(passwordInput, LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
            ))
        }
        AlertDialog.Builder(this)
            .setTitle("Delete your account?")
            .setMessage("This permanently deletes your Ahead account. Enter your password to confirm - this can't be undone.")
            .setView(dialogContent)
            .setPositiveButton("Delete forever") { _, _ ->
                val password = passwordInput.text.toString()
                // The standard positive button has already closed the dialog, so a blank password
                // only shows a toast and the user must reopen the prompt.
                if (password.isBlank()) {
                    Toast.makeText(this, "Password is required", Toast.LENGTH_SHORT).show()
                    return@setPositiveButton
                }
                deleteAccount(password)
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    private fun deleteAccount(password: String) {
        lifecycleScope.launch {
            try {
                withContext(Dispatchers.IO) {
                    // If this throws, prefs stay intact and the user stays here. The exception's
                    // message, or a fallback text, is shown.
                    AheadBackendClient.deleteAccount(this@AccountSettingsActivity, password)
                }
                // Local sign-in state is cleared only after the backend call returns without
                // throwing.
                AuthPrefs.clear(this@AccountSettingsActivity)
                Toast.makeText(
                    this@AccountSettingsActivity,
                    "Account deleted",
                    Toast.LENGTH_LONG,
                ).show()
                goToLogin()
            } catch (e: Exception) {
                Toast.makeText(
                    this@AccountSettingsActivity,
                    e.message ?: "Couldn't delete account",
                    Toast.LENGTH_LONG,
                ).show()
            }
        }
    }

    private fun goToLogin() {
        // NEW_TASK with CLEAR_TASK removes every activity in the task, so Back cannot return to a
        // signed-in screen.
        startActivity(
            LoginActivity.createIntent(this)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK),
        )
        finish()
    }

    companion object {
        fun createIntent(context: Context): Intent =
            Intent(context, AccountSettingsActivity::class.java)
    }
}

/** Adds a row for [stream] to [container]; tapping it switches to that stream. LoginActivity uses it too. */
internal fun Activity.addStreamRow(container: LinearLayout, stream: AheadBackendClient.AccessibleStream) {
    // attachToRoot is false so the row takes the container's layout params, and it is added
    // explicitly below.
    val row = LayoutInflater.from(this).inflate(
        R.layout.item_stream_option,
        container,
        false,
    )
    // Uses the same label and subtitle rule as renderCurrentStream, but decides self from
    // stream.isSelf rather than comparing emails.
    row.findViewById<TextView>(R.id.streamLabel).text =
        if (stream.isSelf) "My own data" else stream.ownerEmail
    row.findViewById<TextView>(R.id.streamSubtitle).text =
        if (stream.isSelf) stream.ownerEmail else "Shared with you"
    row.setOnClickListener { switchStream(stream.ownerId, stream.ownerEmail) }
    container.addView(row)
}

private fun Activity.switchStream(ownerId: String, ownerEmail: String) {
    // The selection is saved before the new MainActivity starts, so it reads the new owner. The
    // cleared task plus finish() drops the calling screen.
    AuthPrefs.saveSelectedOwner(this, ownerId, ownerEmail)
    // Restart MainActivity in a fresh task.
    startActivity(
        Intent(this, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
    )
    finish()
}
