package com.sollano.lite

import android.content.Context
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import com.sollano.lite.auth.AuthPrefs
import org.robolectric.Shadows.shadowOf
import java.time.Duration

val appContext: Context get() = RuntimeEnvironment.getApplication()

/** Signs in as [email] through AuthPrefs and selects [ownerEmail]'s stream. */
fun signIn(email: String, isOwner: Boolean, ownerId: String = "owner-alex", ownerEmail: String = "alex@example.com") {
    AuthPrefs.saveSession(appContext, jwt = "token", email = email, isOwner = isOwner)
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
