package com.sollano.lite

import android.view.View
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun ownerOnDebugBuildSeesDebugEntryAndBackClosesDrawerFirst() {
        signIn("alex@example.com", isOwner = true)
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
