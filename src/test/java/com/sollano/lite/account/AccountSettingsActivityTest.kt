/*
 * Drives AccountSettingsActivity against the test backend from BackendRule: showing the signed-in
 * account and the streams it can switch to, logging out, and deleting the account behind a
 * password prompt. Each test opens a fresh activity and clicks a control. Where a confirmation
 * dialog appears, confirm answers it. Results are read back from AuthPrefs, the next started
 * activity, toasts and the backend's account list. Server replies arrive asynchronously, so
 * assertions that depend on them sit behind waitUntil.
 */
package com.sollano.lite.account

import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.sollano.lite.AheadBackendClient
import com.sollano.lite.BackendRule
import com.sollano.lite.MainActivity
import com.sollano.lite.R
import com.sollano.lite.appContext
import com.sollano.lite.auth.AuthPrefs
import com.sollano.lite.auth.LoginActivity
import com.sollano.lite.signIn
import com.sollano.lite.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AccountSettingsActivityTest {
    @get:Rule val backend = BackendRule()

    /**
     * setup() takes the activity through create, start and resume, so its views exist when this
     * returns.
     */
    private fun open() = Robolectric.buildActivity(AccountSettingsActivity::class.java).setup().get()

    /**
     * Works on the newest dialog shown, so it must follow the click that opens it; a null password
     * leaves the dialog's text field untouched, as the log-out prompt needs. Idling the main
     * looper afterward runs whatever the click posted, so local checks such as the blank-password
     * toast can be asserted right away.
     */
    private fun confirm(password: String? = null) {
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        if (password != null) findEditText(dialog.window!!.decorView)!!.setText(password)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Depth-first search of the view tree that returns the first EditText in child order, or null
     * if there is none.
     */
    private fun findEditText(view: View): EditText? = when (view) {
        is EditText -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findEditText(view.getChildAt(it)) }
        else -> null
    }

    @Test
    fun showsAccountAndSwitchesToTheOtherStream() {
        signIn("sam@example.com", "sam-pass")
        val activity = open()
        assertEquals("sam@example.com", activity.findViewById<TextView>(R.id.accountEmailText).text.toString())
        assertEquals("alex@example.com", activity.findViewById<TextView>(R.id.watchingLabel).text.toString())
        val others = activity.findViewById<LinearLayout>(R.id.otherStreamsContainer)
        // The other-streams list fills in after a server reply, so the test waits for its two rows
        // before indexing; jo's stream is expected in the second row.
        waitUntil { others.childCount == 2 }
        val joRow = others.getChildAt(1)
        assertEquals("jo@example.com", joRow.findViewById<TextView>(R.id.streamLabel).text.toString())

        joRow.performClick()
        assertEquals("owner-jo", AuthPrefs.selectedOwnerId(appContext))
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
    }

    @Test
    fun logOutClearsTheSession() {
        signIn("sam@example.com", "sam-pass")
        val activity = open()
        activity.findViewById<View>(R.id.logOutButton).performClick()
        confirm()
        assertNull(AuthPrefs.jwt(appContext))
        assertEquals(LoginActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
    }

    @Test
    fun deleteNeedsTheRightPassword() {
        // Signs up through the client rather than signIn; the test expects this to leave a session
        // in AuthPrefs, since the jwt is still present after the failed delete.
        AheadBackendClient.signup(appContext, "gone@example.com", "gone-pass")
        val activity = open()
        activity.findViewById<View>(R.id.deleteAccountButton).performClick()
        // A blank password is refused on the device before any request, so the toast is asserted
        // without waiting.
        confirm(" ")
        assertEquals("Password is required", ShadowToast.getTextOfLatestToast())

        // Each attempt opens the prompt again with a new click, and confirm always works on the
        // latest dialog.
        activity.findViewById<View>(R.id.deleteAccountButton).performClick()
        confirm("wrong")
        // The wrong password is judged by the server, so its message arrives later, and the
        // session must survive it.
        waitUntil { ShadowToast.getTextOfLatestToast() == "Incorrect password" }
        assertNotNull(AuthPrefs.jwt(appContext))

        activity.findViewById<View>(R.id.deleteAccountButton).performClick()
        confirm("gone-pass")
        waitUntil { activity.isFinishing }
        assertFalse(backend.server.hasAccount("gone@example.com"))
        assertNull(AuthPrefs.jwt(appContext))
    }
}
