/*
 * Exercises LoginActivity's sign-in and sign-up against the test backend. It covers input checks
 * done on the device, errors returned by the server, and the list of data streams shown once a
 * session exists. Picking a stream is expected to save it in AuthPrefs, open MainActivity and
 * finish the login screen.
 */
package com.sollano.lite.auth

import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.sollano.lite.BackendRule
import com.sollano.lite.MainActivity
import com.sollano.lite.R
import com.sollano.lite.appContext
import com.sollano.lite.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {
    @get:Rule val backend = BackendRule()

    /**
     * JUnit builds a new test instance for each test, so every test gets its own activity and view
     * references from these initializers.
     */
    private val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
    private val error = activity.findViewById<TextView>(R.id.errorText)
    private val streams = activity.findViewById<LinearLayout>(R.id.streamsContainer)

    /**
     * Types both fields before the click so the button handler reads the new values; button
     * chooses between sign-in and sign-up.
     */
    private fun submit(email: String, password: String, button: Int) {
        activity.findViewById<EditText>(R.id.emailInput).setText(email)
        activity.findViewById<EditText>(R.id.passwordInput).setText(password)
        activity.findViewById<View>(button).performClick()
    }

    @Test
    fun signInRefusesBlankShowsServerErrorThenPicksAStream() {
        // A blank password gets the local prompt at once, with no wait.
        submit("sam@example.com", " ", R.id.loginButton)
        assertEquals("Enter your email and password", error.text.toString())
        submit("sam@example.com", "wrong", R.id.loginButton)
        waitUntil { error.text.toString() == "Invalid email or password" }
        assertNull(AuthPrefs.jwt(appContext))

        submit("sam@example.com", "sam-pass", R.id.loginButton)
        // Login yields three rows, and alex's shared stream is read from the second one.
        waitUntil { streams.childCount == 3 }
        val alexRow = streams.getChildAt(1)
        assertEquals("alex@example.com", alexRow.findViewById<TextView>(R.id.streamLabel).text.toString())
        assertEquals("Shared with you", alexRow.findViewById<TextView>(R.id.streamSubtitle).text.toString())
        alexRow.performClick()
        assertTrue(AuthPrefs.isSetUp(appContext))
        assertEquals("owner-alex", AuthPrefs.selectedOwnerId(appContext))
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun signUpCreatesTheAccountWithNoStreamYet() {
        submit("new@example.com", "new-pass", R.id.signupButton)
        // An account with no streams shows a single plain TextView message instead of stream rows,
        // hence the cast.
        waitUntil { streams.childCount == 1 }
        assertTrue((streams.getChildAt(0) as TextView).text.startsWith("No data is shared"))
        assertTrue(backend.server.hasAccount("new@example.com"))
        assertEquals("new@example.com", AuthPrefs.email(appContext))
    }
}
