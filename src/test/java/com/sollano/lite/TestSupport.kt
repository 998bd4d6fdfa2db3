package com.sollano.lite

import android.app.Notification
import android.app.NotificationManager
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

    override fun before() = use(BackendStandIn.startDefault())

    override fun after() = server.stop()

    /** Serves only o@example.com (password pw), signed in, whose [readings] are (minutes ago, sgv). */
    fun signedInOwnerWith(vararg readings: Pair<Int, Int>) {
        server.stop()
        val rows = readings.joinToString { "[${it.first}, ${it.second}]" }
        use(BackendStandIn.start(
            """{"accounts": [{"id": "o", "email": "o@example.com", "password": "pw"}], "shares": [], "readings": {"o": [$rows]}}"""
                .byteInputStream(),
        ))
        signIn("o@example.com", "pw", "o", "o@example.com")
    }

    private fun use(standIn: BackendStandIn) {
        server = standIn
        System.setProperty("ahead.backendUrl", standIn.baseUrl)
    }
}

fun grantNotificationPermission() =
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS)

/** The one notification the app shows now, if any. */
fun shownNotification(): Notification? =
    shadowOf(appContext.getSystemService(NotificationManager::class.java)).allNotifications.singleOrNull()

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
