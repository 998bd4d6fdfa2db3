/*
 * Checks that VoiceAlertEngine speaks only when the master switch and the message's category are
 * both on. It also checks that text sent before TextToSpeech finishes starting is held, then
 * spoken once init reports success. Results are read from Robolectric's shadow of the last
 * TextToSpeech built.
 */
package com.sollano.lite

import android.speech.tts.TextToSpeech
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech

@RunWith(RobolectricTestRunner::class)
class VoiceAlertEngineTest {

    @Before
    fun forgetEngineOfEarlierTests() {
        // The engine is process-wide; Robolectric keeps statics across tests in one sandbox.
        VoiceAlertEngine::class.java.getDeclaredField("tts").apply { isAccessible = true }.set(VoiceAlertEngine, null)
        // Resetting ready as well as tts puts the engine back in its not-started state, so the
        // queue-until-ready check starts clean.
        VoiceAlertEngine::class.java.getDeclaredField("ready").apply { isAccessible = true }.set(VoiceAlertEngine, false)
    }

    @Test
    fun speaksOnlyWithMasterAndCategoryOnAndQueuesUntilReady() {
        VoiceAlertEngine.speak(appContext, VoiceAlertCategory.ACTIONABLE, "master off")
        assertNull(ShadowTextToSpeech.getLastTextToSpeechInstance())

        VoiceAlertPrefs.setMasterEnabled(appContext, true)
        // Only the master switch is set, so this relies on informational alerts being off by
        // default and actionable ones on; the spoken list later shows this text was dropped, not
        // queued.
        VoiceAlertEngine.speak(appContext, VoiceAlertCategory.INFORMATIONAL, "category off")
        VoiceAlertEngine.speak(appContext, VoiceAlertCategory.ACTIONABLE, "before ready")
        val engine = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        assertNull(engine.lastSpokenText)

        engine.onInitListener.onInit(TextToSpeech.SUCCESS)
        assertEquals(listOf("before ready"), engine.spokenTextList)
        VoiceAlertEngine.speak(appContext, VoiceAlertCategory.ACTIONABLE, "after ready")
        assertEquals("after ready", engine.lastSpokenText)
    }
}
