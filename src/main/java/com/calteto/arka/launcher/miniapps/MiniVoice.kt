package com.calteto.arka.launcher.miniapps

import android.content.Context
import com.calteto.arka.ArkaSettings
import com.calteto.arka.ArkaText
import com.calteto.arka.SUPERTONIC_BASE_SPEED
import com.calteto.arka.SpeakerHub
import com.calteto.arka.SupertonicModel
import com.calteto.arka.SupertonicSpeaker
import java.util.concurrent.atomic.AtomicInteger

/**
 * Bacakan untuk mini app (agenda, scribe, juru bahasa): suara Supertonic bersama lewat [SpeakerHub], dengan suara
 * dan kecepatan dari pengaturan ARKA. [onSpeaking] menerima true saat mulai dan false saat antrean habis atau
 * dihentikan; tidak pernah dipanggil dari konstruktor.
 */
class MiniVoice(private val context: Context, private val onSpeaking: (Boolean) -> Unit) {
    private val settings = ArkaSettings(context)
    private var speaker: SupertonicSpeaker? = null
    /** Bagian yang belum selesai dibacakan; tiap selesai yang tidak dibatalkan menguranginya. */
    private val pending = AtomicInteger(0)
    private val listener = SpeakerHub.Listener(
        onReady = { ok, _ -> if (!ok) stop() },
        onStart = {},
        onDone = { aborted -> if (!aborted && pending.decrementAndGet() <= 0) onSpeaking(false) },
    )

    /** Bacakan [parts] berurutan dalam bahasa [lang]; false bila Supertonic belum terpasang. */
    fun speak(parts: List<String>, lang: String = "id"): Boolean {
        if (!SupertonicModel.isInstalled(context)) return false
        val sp = speaker ?: SpeakerHub.acquire(SupertonicModel.dir(context), listener).also { speaker = it }
        sp.voice = settings.voice
        sp.speed = settings.speechRate * SUPERTONIC_BASE_SPEED
        val items = parts.map { ArkaText.speechify(ArkaText.cleanForSpeech(it)) }.filter { it.isNotBlank() }
        pending.set(items.size)
        onSpeaking(items.isNotEmpty())
        items.forEach { sp.enqueue(it, lang) }
        return true
    }

    fun stop() {
        pending.set(0)
        speaker?.stop()
        onSpeaking(false)
    }

    /** Lepas speaker bersama; yang terakhir melepas mematikannya. */
    fun release() {
        stop()
        if (speaker != null) SpeakerHub.release(listener)
        speaker = null
    }
}
