// The start command's host, a stand-in for an Android device: it starts the backend stand-in,
// points the app at it, and has Robolectric launch the manifest's launcher activity as a home
// screen would, follow the activity that one starts, and print the texts on the screen now
// showing. Run it explicitly: mvn -B -q test -Dtest=LiteHostLauncher
package com.sollano.lite.stubs.host

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.sollano.lite.stubs.backend.BackendStandIn
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class LiteHostLauncher {

    @Test
    fun start() {
        val backend = BackendStandIn.startDefault()
        System.setProperty("ahead.backendUrl", backend.baseUrl)
        try {
            val app = RuntimeEnvironment.getApplication()
            val home = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
            val launcher = app.packageManager.queryIntentActivities(home, 0).single().activityInfo
            var intent = home.setClassName(app.packageName, launcher.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            var activity = launch(intent)
            while (true) {
                intent = shadowOf(activity).nextStartedActivity ?: shadowOf(app).nextStartedActivity ?: break
                activity = launch(intent)
            }
            println("Screen: ${activity.javaClass.name}")
            printTexts(activity.window.decorView)
        } finally {
            backend.stop()
        }
    }

    private fun launch(intent: Intent): Activity {
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<out Activity>
        val controller = Robolectric.buildActivity(type, intent).create()
        // As Android does, an activity that finishes in onCreate is not started or resumed.
        if (!controller.get().isFinishing) controller.start().postCreate(null).resume().visible()
        val activity = controller.get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        return activity
    }

    private fun printTexts(view: View) {
        if (view.visibility != View.VISIBLE) return
        if (view is EditText) println("  [${view.hint}] ${view.text}")
        else if (view is TextView && view.text.isNotEmpty()) println("  ${view.text}")
        if (view is ViewGroup) (0 until view.childCount).forEach { printTexts(view.getChildAt(it)) }
    }
}
