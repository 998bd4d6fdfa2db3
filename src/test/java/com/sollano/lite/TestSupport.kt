package com.sollano.lite

import android.content.Context
import android.os.Looper
import com.sollano.lite.auth.AuthPrefs
import com.sollano.lite.stubs.backend.BackendStandIn
import org.junit.rules.ExternalResource
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

val appContext: Context get() = RuntimeEnvironment.getApplication()

/** Runs the backend stand-in for each test and points the app at it through its setting. */
class BackendRule : ExternalResource() {
    lateinit var server: BackendStandIn

    override fun before() {
        server = BackendStandIn.startDefault()
        System.setProperty("ahead.backendUrl", server.baseUrl)
    }

    override fun after() = server.stop()
}

/** Logs in on the stand-in through the app's client and selects [ownerEmail]'s stream. */
fun signIn(email: String, password: String, ownerId: String = "owner-alex", ownerEmail: String = "alex@example.com") {
    AheadBackendClient.login(appContext, email, password)
    AuthPrefs.saveSelectedOwner(appContext, ownerId, ownerEmail)
}

/** Runs the main looper until [condition] holds, while background work (IO, the backend) goes on. */
fun waitUntil(condition: () -> Boolean) {
    repeat(500) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        if (condition()) return
        Thread.sleep(20)
    }
    throw AssertionError("condition not reached in 10 s")
}
