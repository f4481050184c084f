/*
 * Turns text into speech on two background threads: callers hand work in through enqueue and
 * precache, the synth thread turns it into float PCM, and the play thread streams that PCM to an
 * AudioTrack while reporting loudness through onLevel. Each job and each Pcm carries the
 * generation current when it was queued, and anything whose generation no longer matches is
 * skipped. start must be called once before any work is done, and release ends both loops. Each
 * job the synth loop handles yields exactly one Pcm, and the play loop calls onUtteranceDone once
 * for each Pcm it takes, including those with no audio.
 */
package com.calteto.arka

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import android.os.SystemClock
import android.util.Log
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.sqrt

private const val TAG = "ArkaSupertonicSpeaker"

/** Supertonic's voice styles, each read from `voice_styles/<name>.json`; F4 is the default voice. */
val SUPERTONIC_VOICES = listOf("F1", "F2", "F3", "F4", "F5", "M1", "M2", "M3", "M4", "M5")

/**
 * Three-thread TTS pipeline backed by the on-device Supertonic model:
 *
 *   text queue → [synth thread] → pcm queue → [play thread] → streaming AudioTrack
 *
 * The synth thread can generate the next sentence(s) while the current one plays.
 * When no text is waiting it synthesizes precache requests and stores the PCM for reuse.
 *
 * [stop] bumps a generation counter and flushes the AudioTrack; queued audio from
 * the stopped generation is dropped.
 */
class SupertonicSpeaker(
    private val modelDir: File,
    private val onReady: (ok: Boolean, error: String) -> Unit,
    private val onUtteranceStart: () -> Unit,
    private val onUtteranceDone: (interrupted: Boolean) -> Unit,
    private val onLevel: (Float) -> Unit = {},
) {
    private class Job(val text: String, val gen: Int, val lang: String)
    // A null samples array means there is nothing to play, but it still produces an
    // onUtteranceDone call, which keeps the callbacks in step with the enqueued texts.
    private class Pcm(val samples: FloatArray?, val gen: Int)

    private val textQueue = LinkedBlockingQueue<Job>()
    private val precacheQueue = LinkedBlockingQueue<String>()
    // Written only by the precache path and read by text jobs, so a cached phrase is reused only
    // while voice, speed, totalStep, language and text all match.
    private val cache = ConcurrentHashMap<String, FloatArray>()
    private val pcmQueue = LinkedBlockingQueue<Pcm>()
    private val generation = AtomicInteger(0)
    @Volatile private var running = true
    @Volatile private var isReady = false
    // These settings are read by the synth thread per job, so a change affects the next synthesis
    // rather than audio already queued.
    @Volatile var voice: String = "F4"
    @Volatile var speed: Float = SUPERTONIC_BASE_SPEED
    @Volatile var totalStep: Int = 5
    @Volatile var lang: String = "id"

    // Volatile because the play thread reads it in play to get the sample rate.
    @Volatile private var tts: SupertonicTts? = null   // loaded on synth thread
    // The style and styleName fields are touched only by the synth thread, so they need no
    // synchronization.
    private var style: SupertonicTts.Style? = null
    private var styleName = ""
    // Created lazily on the play thread, but stop also pauses and flushes it from the caller's
    // thread.
    private var track: AudioTrack? = null

    fun isReady(): Boolean = isReady

    // This priority is 9, one below the maximum, so inference keeps ahead of playback.
    private val synthThread = Thread(::synthLoop, "arka-supertonic-synth").apply {
        priority = Thread.MAX_PRIORITY - 1
    }
    private val playThread = Thread(::playLoop, "arka-supertonic-play")

    // Call only once, because a Thread can be started just a single time.
    fun start() {
        synthThread.start()
        playThread.start()
    }

    fun precache(texts: List<String>) {
        texts.forEach { text ->
            if (!cache.containsKey(cacheKey(text))) {
                precacheQueue.put(text)
            }
        }
    }

    fun enqueue(text: String, lang: String = this.lang) {
        // The job records the generation at enqueue time, so a stop issued before it is handled
        // turns it into an empty Pcm.
        textQueue.put(Job(text, generation.get(), lang))
    }

    fun stop() {
        generation.incrementAndGet()
        // Pause plus flush discards audio already buffered in the track. Errors such as a released
        // track are ignored.
        try { track?.pause(); track?.flush() } catch (_: Exception) {}
    }

    fun release() {
        // Cleared first so that both loops exit once the interrupts below wake their 250 ms waits.
        running = false
        stop()
        synthThread.interrupt()
        playThread.interrupt()
    }

    private fun synthLoop() {
        try {
            val loaded = SupertonicTts.load(modelDir)
            tts = loaded
            ensureStyle(loaded)
            // Warm-up: first synthesis pays session init cost on-device.
            run {
                val t0 = SystemClock.elapsedRealtime()
                loaded.synthesize("Halo.", lang, style!!, totalStep, speed)
                Log.d(TAG, "Warm-up synthesis: ${SystemClock.elapsedRealtime() - t0} ms")
            }
            // Set only after the warm-up, so callers see ready only once the first slow synthesis
            // is already paid for.
            isReady = true
            onReady(true, "")
        } catch (e: Throwable) {
            // Throwable, not Exception, so native link errors are reported as a failed load too.
            Log.e(TAG, "Failed to load Supertonic", e)
            onReady(false, "Supertonic gagal dimuat: ${e.message}")
            // Drain: still post Pcm(null) so playLoop keeps the onUtteranceDone ordering.
            while (running) {
                val job = takeOrNull(textQueue) ?: continue
                pcmQueue.put(Pcm(null, job.gen))
            }
            return
        }
        val loaded = tts!!

        // Holds a job taken by the blocking wait below, so it is not lost between iterations.
        var pending: Job? = null
        while (running) {
            // Text jobs always come before precache work.
            val job = pending ?: textQueue.poll()
            pending = null
            if (job == null) {
                // No text waiting: precache on this inference thread.
                val warm = precacheQueue.poll()
                if (warm == null) {
                    // Block briefly; the job is handled on the next iteration.
                    // The taken job is held for the next iteration, which runs it through
                    // the generation and cache checks.
                    pending = takeOrNull(textQueue)
                    continue
                }
                val key = cacheKey(warm)
                // Checked again because the same text may have been queued more than once, or
                // cached meanwhile.
                if (!cache.containsKey(key)) {
                    try {
                        ensureStyle(loaded)
                        // Uses "id" to match the default language in cacheKey. A precache entry is
                        // therefore found only by jobs whose lang is "id".
                        cache[key] = loaded.synthesize(warm, "id", style!!, totalStep, speed)
                    } catch (e: Throwable) {
                        Log.w(TAG, "Precache failed: $warm", e)
                    }
                }
                continue
            }
            if (job.gen != generation.get()) {   // stopped while waiting
                pcmQueue.put(Pcm(null, job.gen)); continue
            }
            // For example, a precached "Halo." in voice F4 is sent straight to playback with no
            // inference.
            cache[cacheKey(job.text, job.lang)]?.let {
                Log.d(TAG, "Cached audio: ${job.text}")
                pcmQueue.put(Pcm(it, job.gen))
                continue
            }
            val samples = try {
                ensureStyle(loaded)
                val t0 = SystemClock.elapsedRealtime()
                val out = loaded.synthesize(job.text, job.lang, style!!, totalStep, speed)
                val dt = SystemClock.elapsedRealtime() - t0
                // For example, 44100 samples at 44100 Hz give 1000 ms, and a 250 ms synthesis logs
                // an RTF of 0.25. The coerceAtLeast(1) avoids dividing by zero when the output is
                // empty.
                val audioMs = out.size * 1000L / loaded.sampleRate
                Log.d(TAG, "Synth ${job.text.length} chars → ${audioMs} ms audio in $dt ms (RTF %.2f)"
                    .format(dt.toFloat() / audioMs.coerceAtLeast(1)))
                out
            } catch (e: Throwable) {
                Log.e(TAG, "Synthesis failed: ${job.text}", e); null
            }
            // Failed synthesis still posts a null Pcm so that done callbacks stay in order.
            pcmQueue.put(Pcm(samples, job.gen))
        }
        loaded.close()
        style?.close()
    }

    // For voice F4, speed 1.0, 5 steps and "Halo.", the key is F4|1.0|5|id|Halo.
    private fun cacheKey(text: String, lang: String = "id"): String =
        "$voice|$speed|$totalStep|$lang|$text"

    private fun ensureStyle(t: SupertonicTts) {
        // The style is reloaded only when the voice has changed, and the old one is closed first.
        if (style == null || styleName != voice) {
            style?.close()
            style = t.loadStyle(File(modelDir, "voice_styles/$voice.json"))
            styleName = voice
        }
    }

    private fun playLoop() {
        while (running) {
            val pcm = takeOrNull(pcmQueue) ?: continue
            try {
                // Because continue inside try still runs finally, a skipped Pcm also reports done.
                val samples = pcm.samples ?: continue
                if (samples.isEmpty() || pcm.gen != generation.get()) continue
                onUtteranceStart()
                play(samples, pcm.gen)
            } catch (e: Throwable) {
                Log.e(TAG, "Playback failed", e)
            } finally {
                // Passes true when stop bumped the generation before or during playback.
                onUtteranceDone(pcm.gen != generation.get())
            }
        }
        track?.release()
    }

    private fun play(samples: FloatArray, gen: Int) {
        val t = tts ?: return
        val audio = track ?: createTrack(t.sampleRate).also { track = it }
        // Flushing before play clears any leftover data after a stop paused the track.
        if (audio.playState != AudioTrack.PLAYSTATE_PLAYING) {
            audio.flush(); audio.play()
        }
        // The playback head is an unsigned 32-bit frame count stored in an Int, so it is masked to
        // compare correctly once it passes Int.MAX_VALUE.
        val startFrames = audio.playbackHeadPosition.toLong() and 0xFFFFFFFFL
        // Feed in ~50ms chunks so stop() can interrupt promptly.
        val chunk = t.sampleRate / 20
        var offset = 0
        while (offset < samples.size) {
            if (gen != generation.get() || !running) return
            val n = minOf(chunk, samples.size - offset)
            var sumSq = 0.0
            for (i in offset until offset + n) {
                val sample = samples[i]
                sumSq += sample * sample
            }
            val rms = sqrt(sumSq / n)
            // RMS is scaled by 5 and clamped, so an RMS of 0.1 gives 0.5 and an RMS of 0.3 gives
            // 1.
            onLevel((rms * 5f).toFloat().coerceIn(0f, 1f))
            val written = audio.write(samples, offset, n, AudioTrack.WRITE_BLOCKING)
            // A zero or negative error result stops feeding this utterance.
            if (written <= 0) break
            offset += written
        }
        onLevel(0f)
        // Wait for this utterance's audio to drain before returning,
        // so onUtteranceDone fires only after speech ends.
        val need = startFrames + samples.size
        // The loop also exits on stop, because pause changes playState.
        while (running && gen == generation.get() &&
            (audio.playbackHeadPosition.toLong() and 0xFFFFFFFFL) < need &&
            audio.playState == AudioTrack.PLAYSTATE_PLAYING
        ) {
            Thread.sleep(15)
        }
    }

    private fun createTrack(sampleRate: Int): AudioTrack {
        val minBuf = AudioTrack.getMinBufferSize(
            sampleRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_FLOAT
        )
        return AudioTrack.Builder()
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ASSISTANT)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build()
            )
            .setAudioFormat(
                AudioFormat.Builder()
                    .setEncoding(AudioFormat.ENCODING_PCM_FLOAT)
                    .setSampleRate(sampleRate)
                    .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                    .build()
            )
            .setBufferSizeInBytes(maxOf(minBuf, sampleRate * 4 / 5))
            .setTransferMode(AudioTrack.MODE_STREAM)
            .build()
    }

    // The 250 ms timeout lets the loops notice that running has been cleared. An interrupt yields
    // null instead of throwing.
    private fun <T> takeOrNull(q: LinkedBlockingQueue<T>): T? = try {
        q.poll(250, TimeUnit.MILLISECONDS)
    } catch (_: InterruptedException) { null }
}
