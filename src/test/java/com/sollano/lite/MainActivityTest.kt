package com.sollano.lite

import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import com.github.mikephil.charting.charts.LineChart
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule val backend = BackendRule()

    @Test
    fun caregiverSeesNewestReadingTrendAndThreeHourChart() {
        signIn("sam@example.com", "sam-pass")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val value = activity.findViewById<TextView>(R.id.valueText)
        waitUntil { value.text.toString() == "143" }

        val status = activity.findViewById<TextView>(R.id.statusText)
        assertEquals("In range", status.text.toString())
        assertEquals(ContextCompat.getColor(activity, R.color.ok), status.currentTextColor)
        assertEquals("Updated 2 min ago", activity.findViewById<TextView>(R.id.updatedText).text.toString())
        assertEquals("-0.4 per min - about 137 in 15 min", activity.findViewById<TextView>(R.id.trendText).text.toString())
        assertEquals(View.GONE, activity.findViewById<View>(R.id.drawerDebugMenuItem).visibility)
        assertEquals("Watching alex@example.com", activity.findViewById<TextView>(R.id.drawerWatchingLabel).text.toString())

        val chart = activity.findViewById<LineChart>(R.id.glucoseChart)
        val points = chart.data!!.dataSet.entries
        assertEquals(36, points.size)
        assertEquals(143f, points.last().y)
        assertEquals(listOf(70f, 180f), chart.axisLeft.limitLines.map { it.limit })
    }

    @Test
    fun ownerOnDebugBuildSeesDebugEntryAndBackClosesDrawerFirst() {
        signIn("alex@example.com", "alex-pass")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.drawerDebugMenuItem).visibility)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.debugLabel).visibility)
        val drawer = activity.findViewById<DrawerLayout>(R.id.drawerLayout)

        // Robolectric draws no frames, so each wait runs the drawer's animation step itself.
        activity.findViewById<View>(R.id.hamburgerButton).performClick()
        waitUntil { drawer.computeScroll(); drawer.isDrawerOpen(GravityCompat.START) }
        activity.onBackPressedDispatcher.onBackPressed()
        waitUntil { drawer.computeScroll(); !drawer.isDrawerOpen(GravityCompat.START) }
        assertFalse(activity.isFinishing)
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
    }
}
