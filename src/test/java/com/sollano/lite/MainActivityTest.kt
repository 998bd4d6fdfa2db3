/*
 * Builds MainActivity against the rule's backend and checks what the dashboard shows for a
 * caregiver and for an owner: the newest reading with its status, age and trend, the chart, the
 * drawer's items and back handling, the permission request, the explainer dialog, the battery
 * button, and the forward to login when nobody is signed in. Readings load in the background, so
 * tests wait for the value before asserting.
 */
package com.sollano.lite

import android.os.PowerManager
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import com.github.mikephil.charting.charts.LineChart
import com.sollano.lite.account.AccountSettingsActivity
import com.sollano.lite.auth.LoginActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule val backend = BackendRule()

    @Test
    fun caregiverSeesNewestReadingTrendAndThreeHourChart() {
        signIn("sam@example.com", "sam-pass")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val value = activity.findViewById<TextView>(R.id.valueText)
        // The reading loads off the main thread, so the view is polled until the newest value
        // appears.
        waitUntil { value.text.toString() == "143" }

        val status = activity.findViewById<TextView>(R.id.statusText)
        assertEquals("In range", status.text.toString())
        assertEquals(ContextCompat.getColor(activity, R.color.ok), status.currentTextColor)
        assertEquals("Updated 2 min ago", activity.findViewById<TextView>(R.id.updatedText).text.toString())
        // The trend projects 15 minutes ahead: 143 + (-0.4 × 15) = 137.
        assertEquals("-0.4 per min - about 137 in 15 min", activity.findViewById<TextView>(R.id.trendText).text.toString())
        // The debug entry stays hidden for this caregiver account.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.drawerDebugMenuItem).visibility)
        assertEquals("Watching alex@example.com", activity.findViewById<TextView>(R.id.drawerWatchingLabel).text.toString())

        val chart = activity.findViewById<LineChart>(R.id.glucoseChart)
        val points = chart.data!!.dataSet.entries
        // Thirty-six points, the last being the newest 143, with limit lines at 70 and 180.
        assertEquals(36, points.size)
        assertEquals(143f, points.last().y)
        assertEquals(listOf(70f, 180f), chart.axisLeft.limitLines.map { it.limit })
    }

    @Test
    fun ownerOnDebugBuildSeesDebugEntryAndBackClosesDrawerFirst() {
        signIn("alex@example.com", "alex-pass")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Signed in as the stream's owner, both the debug entry and the debug label show.
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.drawerDebugMenuItem).visibility)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.debugLabel).visibility)
        val drawer = activity.findViewById<DrawerLayout>(R.id.drawerLayout)

        // Robolectric draws no frames, so each wait runs the drawer's animation step itself.
        activity.findViewById<View>(R.id.hamburgerButton).performClick()
        waitUntil { drawer.computeScroll(); drawer.isDrawerOpen(GravityCompat.START) }
        // The first back press only closes the open drawer and the activity stays; the second
        // finishes it.
        activity.onBackPressedDispatcher.onBackPressed()
        waitUntil { drawer.computeScroll(); !drawer.isDrawerOpen(GravityCompat.START) }
        assertFalse(activity.isFinishing)
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun dashboardExtrasAndDrawerNavigation() {
        signIn("sam@example.com", "sam-pass")
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        // Setting the activity up already asks for notification permission.
        assertTrue(android.Manifest.permission.POST_NOTIFICATIONS in shadowOf(activity).lastRequestedPermission.requestedPermissions)

        activity.findViewById<View>(R.id.explainerLink).performClick()
        assertEquals("What do these numbers mean?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)

        val battery = activity.findViewById<View>(R.id.batteryOptButton)
        assertEquals(View.VISIBLE, battery.visibility)
        shadowOf(activity.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(activity.packageName, true)
        // The battery button is checked again on resume, so pausing and resuming after the
        // exemption hides it.
        controller.pause().resume()
        assertEquals(View.GONE, battery.visibility)

        activity.findViewById<View>(R.id.drawerAlertSettingsItem).performClick()
        // Each drawer item starts its settings activity.
        assertEquals(AlertSettingsActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        activity.findViewById<View>(R.id.drawerAccountItem).performClick()
        assertEquals(AccountSettingsActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
    }

    @Test
    fun signedOutDashboardForwardsToLogin() {
        // Only created, not set up: without sign-in, onCreate already finishes and starts
        // LoginActivity.
        val activity = Robolectric.buildActivity(MainActivity::class.java).create().get()
        assertTrue(activity.isFinishing)
        assertEquals(LoginActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
    }
}
