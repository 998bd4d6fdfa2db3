/*
 * Checks how InjectedDataDetector decides that injected test data is active: from the other app's
 * content provider, whose answer is kept once read, or else from its state-change broadcast, which
 * also redraws the dashboard banner. The detector's state outlives each test, so @After turns it
 * off again.
 */
package com.sollano.lite

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class InjectedDataDetectorTest {
    @get:Rule val backend = BackendRule()

    /** The other app's debug provider. */
    class DebugProvider : ContentProvider() {
        // Whatever the method name, call returns the bundle in answer, so a test sets answer
        // before the detector asks.
        override fun call(method: String, arg: String?, extras: Bundle?): Bundle? = answer
        override fun onCreate() = true
        override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) = null
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0

        companion object {
            /**
             * Kept in the companion because Robolectric creates the provider instance, not the
             * test.
             */
            var answer: Bundle? = null
        }
    }

    @After
    fun endInjectedTest() = InjectedDataDetector.updateFromBroadcast(false)

    @Test
    fun providerAnswerWinsOverTheBroadcastAndIsCached() {
        Robolectric.setupContentProvider(DebugProvider::class.java, "com.sollano.app.debug.provider")
        DebugProvider.answer = Bundle().apply { putBoolean("isActive", true) }
        assertTrue(InjectedDataDetector.isTestActive(appContext))
        // The provider now answers without the flag, yet the detector still reports active, so the
        // first answer was cached.
        DebugProvider.answer = Bundle()
        assertTrue(InjectedDataDetector.isTestActive(appContext))
    }

    @Test
    fun broadcastStateHoldsWithoutProviderAndRefreshesTheDashboard() {
        signIn("sam@example.com", "sam-pass")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val banner = activity.findViewById<TextView>(R.id.injectedDisclaimerBanner)
        // No provider is set up in this test, so the state comes from broadcasts only and starts
        // inactive.
        waitUntil { activity.findViewById<TextView>(R.id.valueText).text.toString() == "143" }
        assertEquals(View.GONE, banner.visibility)
        assertFalse(InjectedDataDetector.isTestActive(appContext))

        appContext.sendBroadcast(Intent("com.sollano.app.DEBUG_STATE_CHANGED").putExtra("isActive", true))
        waitUntil { banner.visibility == View.VISIBLE }
        // An intent with another action is ignored even though it carries isActive false.
        LiteDebugBroadcastReceiver().onReceive(appContext, Intent("other.ACTION").putExtra("isActive", false))
        assertTrue(InjectedDataDetector.isTestActive(appContext))
    }
}
