package com.calteto.arka

import java.io.File

/**
 * Pemilik tunggal SupertonicSpeaker — menjamin hanya ada SATU instance
 * mesin TTS, meski beberapa layar memakai suara.
 *
 * Multi-klien: [acquire] mendaftarkan listener (tumpukan — listener
 * terakhir aktif menerima callback), [release] melepasnya, dan instance
 * di-release HANYA saat peserta terakhir pergi. Klien yang masuk setelah
 * status muat model diketahui langsung menerima status itu lewat
 * onReady-nya.
 */
object SpeakerHub {

    @Volatile private var loaded: Pair<Boolean, String>? = null
    @Volatile private var generation = 0
    private var speaker: SupertonicSpeaker? = null
    private val listeners = ArrayList<Listener>()
    private fun top(): Listener? = synchronized(this) { listeners.lastOrNull() }

    class Listener(
        val onReady: (ok: Boolean, msg: String) -> Unit,
        val onStart: () -> Unit,
        val onDone: (interrupted: Boolean) -> Unit,
        val onLevel: (Float) -> Unit = {},
    )

    @Synchronized
    fun acquire(dir: File, l: Listener): SupertonicSpeaker {
        // Created only on the first acquire after the last release; later clients reuse it, and
        // its callbacks go through the hub so they reach whichever listener is on top.
        val gen = if (speaker == null) ++generation else generation
        val s = speaker ?: SupertonicSpeaker(
            dir, { ok, msg -> if (gen == generation) onSpeakerReady(ok, msg) },
            ::onSpeakerStart, ::onSpeakerDone, ::onSpeakerLevel
        ).also { speaker = it; it.start() }
        // Kebijakan satu suara: klien baru hentikan yang lama.
        if (listeners.isNotEmpty()) s.stop()
        listeners += l
        // Klien baru langsung menerima status muat terakhir
        loaded?.let { l.onReady(it.first, it.second) }
        return s
    }

    private fun onSpeakerReady(ok: Boolean, msg: String) {
        val ls = synchronized(this) { loaded = ok to msg; listeners.toList() }
        // Every current listener is told; later clients get this stored result when they acquire.
        ls.forEach { it.onReady(ok, msg) }
    }
    private fun onSpeakerStart() { top()?.onStart?.invoke() }
    private fun onSpeakerDone(interrupted: Boolean) { top()?.onDone?.invoke(interrupted) }
    private fun onSpeakerLevel(level: Float) { top()?.onLevel?.invoke(level) }

    @Synchronized
    fun release(l: Listener) {
        // Releasing an unknown or already released listener does nothing, so a double release
        // cannot free the speaker early.
        if (!listeners.remove(l)) return
        if (listeners.isNotEmpty()) return
        speaker?.release()
        speaker = null
        // Cleared so the next instance's clients wait for its own load result.
        loaded = null
    }
}
