/*
 * Records microphone speech into memory on a background thread until stopped or the time limit is
 * reached. start() opens the recorder and launches the read loop, which appends each chunk to the
 * shared buffer and reports level and elapsed seconds. stop() clears the volatile flag, waits
 * briefly for the loop, then copies out everything gathered.
 */
package com.calteto.arka.launcher.miniapps.scribe

import android.annotation.SuppressLint
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder

import java.io.ByteArrayOutputStream

/**
 * Penangkap suara dari mikrofon (sumber VOICE_RECOGNITION), 16 kHz mono
 * PCM 16-bit. Suara DISIMPAN SELURUHNYA; perekaman berhenti sendiri saat
 * [maxSeconds] tercapai.
 */
class Recorder(
    private val onLevel: (Float, Int) -> Unit,   // amplitudo 0..1, durasi detik
    private val maxSeconds: Int,
) {
    private val out = ByteArrayOutputStream()
    private var thread: Thread? = null

    @Volatile private var running = false
    val isRunning get() = running

    @SuppressLint("MissingPermission")
    fun start(): Boolean {
        // The buffer is at least half a second, 16000 bytes.
        val min = AudioRecord.getMinBufferSize(
            ScribeAudio.RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT
        )
        val rec = try {
            AudioRecord(
                MediaRecorder.AudioSource.VOICE_RECOGNITION, ScribeAudio.RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
                maxOf(min, ScribeAudio.BYTES_PER_SECOND / 2)
            )
        } catch (e: Exception) { return false }
        // An uninitialised recorder is released, and no thread starts.
        if (rec.state != AudioRecord.STATE_INITIALIZED) { rec.release(); return false }
        running = true
        rec.startRecording()
        thread = Thread({
            // 3200 bytes is 1600 samples, or 100 ms at 16 kHz.
            val buf = ByteArray(3200)            // potongan ±100 ms
            try {
                while (running) {
                    val n = rec.read(buf, 0, buf.size)
                    if (n < 0) { running = false; break }   // galat baca: hentikan perekaman
                    if (n == 0) continue
                    synchronized(out) { out.write(buf, 0, n) }
                    // Counts whole seconds only: 47999 bytes still reads as 1.
                    val sec = out.size() / ScribeAudio.BYTES_PER_SECOND
                    // Called on the recording thread; RMS is boosted sixfold, so 0.1 shows as 0.6.
                    onLevel((ScribeAudio.rms(buf, 0, n) * 6f).coerceIn(0f, 1f), sec)
                    if (sec >= maxSeconds) running = false   // batas maksimum tercapai
                }
            } finally { rec.stop(); rec.release() }
        }, "arka-scribe-rec").also { it.start() }
        return true
    }

    /** Henti pengambilan suara; kembalikan seluruh PCM yang terkumpul. */
    fun stop(): ByteArray {
        running = false
        // Waits at most 1.5 s; the loop's finally block stops and releases the recorder.
        thread?.join(1500)
        return synchronized(out) { out.toByteArray() }
    }
}
