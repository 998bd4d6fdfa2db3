/*
 * Checks the backend client against the rule's server: the selected stream's newest readings, the
 * stream list, and how refusals and bodiless error answers become AuthException messages.
 */
package com.sollano.lite

import com.sun.net.httpserver.HttpServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.InetSocketAddress

@RunWith(RobolectricTestRunner::class)
class AheadBackendClientTest {
    @get:Rule val backend = BackendRule()

    @Test
    fun readsTheSelectedStreamOldestFirst() {
        signIn("sam@example.com", "sam-pass")
        // Three readings are asked for; the assertion expects them oldest first, so the newest,
        // 143, comes last.
        val entries = AheadBackendClient.fetchLatest(appContext, 3)
        assertEquals(listOf(146, 145, 143), entries.map { it.sgv })
        assertEquals(listOf("owner-alex", "owner-jo"), AheadBackendClient.fetchAccessibleStreams(appContext).map { it.ownerId })
    }

    @Test
    fun nonSuccessAnswersBecomeAuthExceptions() {
        val denied = assertThrows(AheadBackendClient.AuthException::class.java) {
            // The account is signed in with a stream it is not shared, so the fetch is refused
            // with the message asserted below.
            signIn("alex@example.com", "alex-pass", ownerId = "owner-jo")
            AheadBackendClient.fetchLatest(appContext, 3)
        }
        assertEquals("You do not have access to this data stream", denied.message)

        // A server that answers an error without a JSON body.
        val bare = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            // Port 0 lets the system pick a free port; a length of -1 sends the 502 with no body.
            createContext("/") { it.sendResponseHeaders(502, -1); it.close() }
            start()
        }
        // Points the client at this server; the rule sets the property again before the next test.
        System.setProperty("ahead.backendUrl", "http://127.0.0.1:${bare.address.port}")
        try {
            val failed = assertThrows(AheadBackendClient.AuthException::class.java) {
                AheadBackendClient.login(appContext, "a@example.com", "pw")
            }
            assertEquals("Request failed (502)", failed.message)
        } finally {
            bare.stop(0)
        }
    }
}
