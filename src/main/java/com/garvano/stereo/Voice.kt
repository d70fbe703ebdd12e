package com.garvano.stereo

import android.content.Context
import android.media.AudioManager
import android.media.ToneGenerator
import android.speech.tts.TextToSpeech
import java.util.Locale

/**
 * Short spoken operator alerts, each preceded by a notification beep. Every failure is
 * swallowed so an alert can never break the caller.
 */
object Voice {
    private var tts: TextToSpeech? = null
    @Volatile private var ready = false
    // One beep generator, reused by every alert and released at shutdown.
    private var tone: ToneGenerator? = null

    fun init(ctx: Context) {
        // Later calls do nothing until shutdown clears the engine.
        if (tts != null) return
        tts = TextToSpeech(ctx.applicationContext) { status ->
            if (status == TextToSpeech.SUCCESS) {
                runCatching {
                    // Device locale when available, US English fallback.
                    val locale = Locale.getDefault()
                    val ok = (tts?.isLanguageAvailable(locale) ?: TextToSpeech.LANG_NOT_SUPPORTED) >= TextToSpeech.LANG_AVAILABLE
                    tts?.setLanguage(if (ok) locale else Locale.US)
                }
                // The engine starts asynchronously; until this succeeds, speak only beeps.
                ready = true
            }
        }
    }

    fun speak(text: String) {
        // The beep plays even when speech is unavailable.
        runCatching { (tone ?: ToneGenerator(AudioManager.STREAM_NOTIFICATION, 80).also { tone = it }).startTone(ToneGenerator.TONE_PROP_BEEP, 150) }
        val engine = tts ?: return
        if (!ready) return
        runCatching {
            // QUEUE_FLUSH cuts off any alert still being spoken.
            engine.speak(text, TextToSpeech.QUEUE_FLUSH, null, "operator-alert")
        }
    }

    fun shutdown() {
        runCatching { tts?.shutdown() }
        tts = null
        runCatching { tone?.release() }
        tone = null
        ready = false
    }
}
