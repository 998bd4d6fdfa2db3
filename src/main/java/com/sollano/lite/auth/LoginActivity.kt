/*
 * Signs an account in or up, then lists the data streams it may watch. Each button tap goes
 * through submit, which checks the inputs and runs the sign-in call and then the stream fetch on
 * the IO dispatcher inside the activity's lifecycle scope. The list comes back on the main thread
 * to renderStreams, and any exception from either call goes to showError instead.
 */
package com.sollano.lite.auth

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope

import com.sollano.lite.AheadBackendClient
import com.sollano.lite.R
import com.sollano.lite.account.addStreamRow

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Sign in or sign up, then pick the data stream to watch. Picking one saves it and opens the
 * dashboard in a fresh task.
 */
class LoginActivity : AppCompatActivity() {

    /**
     * Bound in onCreate; every use is reached from a button listener set there, so none is read
     * before it is assigned.
     */
    private lateinit var emailInput: EditText
    private lateinit var passwordInput: EditText
    private lateinit var errorText: TextView
    private lateinit var streamsContainer: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        emailInput = findViewById(R.id.emailInput)
        passwordInput = findViewById(R.id.passwordInput)
        errorText = findViewById(R.id.errorText)
        streamsContainer = findViewById(R.id.streamsContainer)

        findViewById<View>(R.id.loginButton).setOnClickListener { submit(signUp = false) }
        findViewById<View>(R.id.signupButton).setOnClickListener { submit(signUp = true) }
    }

    private fun submit(signUp: Boolean) {
        // The email is trimmed but the password is sent as typed, so spaces around a password stay
        // part of it.
        val email = emailInput.text.toString().trim()
        val password = passwordInput.text.toString()
        if (email.isBlank() || password.isBlank()) {
            showError("Enter your email and password")
            return
        }
        // An error from an earlier attempt is hidden before the new request starts.
        errorText.visibility = View.GONE
        lifecycleScope.launch {
            try {
                // The sign-in call finishes before the stream fetch starts; its return value is
                // dropped, and only the stream list leaves this block.
                val streams = withContext(Dispatchers.IO) {
                    if (signUp) {
                        AheadBackendClient.signup(this@LoginActivity, email, password)
                    } else {
                        AheadBackendClient.login(this@LoginActivity, email, password)
                    }
                    AheadBackendClient.fetchAccessibleStreams(this@LoginActivity)
                }
                renderStreams(streams)
            } catch (e: Exception) {
                showError(e.message ?: "Couldn't sign in")
            }
        }
    }

    private fun renderStreams(streams: List<AheadBackendClient.AccessibleStream>) {
        // Cleared first so a second successful submit replaces the rows rather than adding to
        // them.
        streamsContainer.removeAllViews()
        if (streams.isEmpty()) {
            streamsContainer.addView(TextView(this).apply {
                text = "No data is shared with this account yet. Ask the person you watch to share theirs."
            })
            return
        }
        streamsContainer.addView(TextView(this).apply {
            text = "WHOSE DATA TO WATCH"
            setTextColor(getColor(R.color.muted))
        })
        // One row per stream, in the order the client returned them.
        streams.forEach { addStreamRow(streamsContainer, it) }
    }

    private fun showError(message: String) {
        errorText.text = message
        errorText.visibility = View.VISIBLE
    }

    companion object {
        /**
         * Only names this activity; no extras or flags are added.
         */
        fun createIntent(context: Context): Intent = Intent(context, LoginActivity::class.java)
    }
}
