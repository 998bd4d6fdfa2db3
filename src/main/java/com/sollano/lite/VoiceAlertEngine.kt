package com.sollano.lite

import android.content.Context
import android.speech.tts.TextToSpeech

/**
 * Speaks alert text through Android's TextToSpeech, with each category's pitch and rate, when
 * the master switch and that category are on (VoiceAlertPrefs). One engine serves the process;
 * text asked for before the engine is ready is spoken once it is.
 */
object VoiceAlertEngine {
    private var tts: TextToSpeech? = null
    private var ready = false
    private val pending = mutableListOf<Pair<VoiceAlertCategory, String>>()

    @Synchronized
    fun init(context: Context) {
        if (tts != null) return
        tts = TextToSpeech(context.applicationContext) { status -> onEngineInit(status) }
    }

    @Synchronized
    fun speak(context: Context, category: VoiceAlertCategory, text: String) {
        if (!VoiceAlertPrefs.isMasterEnabled(context) || !VoiceAlertPrefs.isCategoryEnabled(context, category)) return
        init(context)
        if (ready) say(category, text) else pending.add(category to text)
    }

    @Synchronized
    private fun onEngineInit(status: Int) {
        ready = status == TextToSpeech.SUCCESS
        // A failed engine is dropped, so the next init or speak tries a new one.
        if (ready) pending.forEach { (category, text) -> say(category, text) } else tts = null
        pending.clear()
    }

    private fun say(category: VoiceAlertCategory, text: String) {
        val engine = tts ?: return
        engine.setPitch(category.pitch)
        engine.setSpeechRate(category.rate)
        engine.speak(text, TextToSpeech.QUEUE_ADD, null, "lite-${category.name}-${System.nanoTime()}")
    }
}
