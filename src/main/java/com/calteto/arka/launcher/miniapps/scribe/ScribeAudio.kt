package com.calteto.arka.launcher.miniapps.scribe

import kotlin.math.sqrt

/**
 * Matematika suara Scribe. Format: 16 kHz mono PCM 16-bit little-endian.
 */
object ScribeAudio {
    const val RATE = 16_000
    /**
     * This is 32000 bytes per second.
     */
    const val BYTES_PER_SECOND = RATE * 2           // 16-bit mono
    /** Panjang bawaan satu klip, dalam detik. */
    const val CLIP_SECONDS = 30

    /**
     * Potong [pcm] jadi klip berurutan, [seconds] dtk masing-masing. Sisa di
     * bawah SATU dtk dibuang.
     */
    fun clips(pcm: ByteArray, seconds: Int = CLIP_SECONDS): List<ByteArray> {
        val step = seconds * BYTES_PER_SECOND
        val out = ArrayList<ByteArray>()
        var i = 0
        while (i < pcm.size) {
            // Clearing the low bit keeps the end on an even byte. At 30 s a step is 960000 bytes,
            // so 70 s gives clips of 30, 30 and 10 s.
            val end = minOf(pcm.size, i + step) and 1.inv()   // sejajar sampel 16-bit
            if (end - i >= BYTES_PER_SECOND) out.add(pcm.copyOfRange(i, end))
            i += step
        }
        return out
    }

    /** RMS tenaga suara ternormalisasi 0..1. */
    fun rms(pcm: ByteArray, from: Int = 0, to: Int = pcm.size): Float {
        var sum = 0.0; var n = 0
        var i = from and 1.inv()
        while (i + 1 < to) {
            // The data is little-endian: the low byte is masked, and the high byte carries the
            // sign.
            val s = ((pcm[i + 1].toInt() shl 8) or (pcm[i].toInt() and 0xFF)).toShort()
            sum += s.toDouble() * s; n++; i += 2
        }
        if (n == 0) return 0f
        return (sqrt(sum / n) / 32768.0).toFloat()
    }

    /** True kalau TIDAK ada bagian yang terdengar. */
    fun silent(pcm: ByteArray): Boolean {
        var peak = 0f
        // RATE bytes is 8000 samples, which is half a second.
        val win = RATE                                        // puncak per ½ dtk
        var i = 0
        while (i < pcm.size) {
            peak = maxOf(peak, rms(pcm, i, minOf(pcm.size, i + win)))
            i += win
        }
        // An empty input leaves the peak at 0, so it counts as silent.
        return peak < 0.012f
    }

    /**
     * Turunkan PCM mentah (channel + rate sebarang) ke mono 16 kHz dengan
     * interpolasi linear.
     */
    fun toMono16k(samples: ShortArray, channels: Int, rate: Int): ByteArray {
        // This guards the division when channels is below 1.
        val frames = samples.size / channels.coerceAtLeast(1)
        val mono = FloatArray(frames)
        for (f in 0 until frames) {
            var s = 0f
            for (c in 0 until channels) s += samples[f * channels + c]
            mono[f] = s / channels
        }
        // Long avoids overflow. For example, 44100 frames at 44100 Hz become 16000.
        val outFrames = (frames.toLong() * RATE / rate).toInt()
        val pcm = ByteArray(outFrames * 2)
        for (f in 0 until outFrames) {
            val srcF = f.toDouble() * rate / RATE
            // Both neighbours are clamped to the last frame, so the final output reads no further.
            val a = srcF.toInt().coerceAtMost(frames - 1)
            val b = (a + 1).coerceAtMost(frames - 1)
            val v = (mono[a] + (mono[b] - mono[a]) * (srcF - a)).toInt().coerceIn(-32768, 32767)
            pcm[f * 2] = (v and 0xFF).toByte()
            pcm[f * 2 + 1] = ((v shr 8) and 0xFF).toByte()
        }
        return pcm
    }

    /** Detik → cap waktu manusia. */
    fun stamp(seconds: Int): String {
        val h = seconds / 3600; val m = (seconds % 3600) / 60; val s = seconds % 60
        // Hours show only when non-zero: 3725 gives "1:02:05" and 65 gives "01:05".
        return if (h > 0) "%d:%02d:%02d".format(h, m, s) else "%02d:%02d".format(m, s)
    }
}
