package com.calteto.arka.launcher.miniapps.scribe

import android.content.Context
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.net.Uri
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder

/** Pengurai berkas audio untuk Scribe (MediaExtractor + MediaCodec). */
object AudioDecoder {

    /** Berkas [uri] → PCM 16 kHz mono 16-bit lewat [ScribeAudio.toMono16k], paling lama [maxSeconds] detik. */
    fun decode(ctx: Context, uri: Uri, maxSeconds: Int): ByteArray {
        val ex = MediaExtractor()
        ex.setDataSource(ctx, uri, null)
        val track = (0 until ex.trackCount).firstOrNull {
            ex.getTrackFormat(it).getString(MediaFormat.KEY_MIME).orEmpty().startsWith("audio/")
        } ?: run { ex.release(); error("Tidak ada trek suara.") }
        val format = ex.getTrackFormat(track)
        ex.selectTrack(track)
        val codec = try {
            MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME)!!)
        } catch (e: Throwable) { ex.release(); throw e }
        try {
            codec.configure(format, null, null, 0)
            codec.start()
        } catch (e: Throwable) { codec.release(); ex.release(); throw e }
        var rate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE)
        var channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
        val pcm = ByteArrayOutputStream()
        val info = MediaCodec.BufferInfo()
        var inputDone = false
        try {
            // Decoding stops at the end of the stream or once maxSeconds of audio are out.
            while (pcm.size() < maxSeconds.toLong() * rate * channels * 2) {
                if (!inputDone) {
                    val i = codec.dequeueInputBuffer(10_000)
                    if (i >= 0) {
                        val n = ex.readSampleData(codec.getInputBuffer(i)!!, 0)
                        inputDone = n < 0
                        val flags = if (inputDone) MediaCodec.BUFFER_FLAG_END_OF_STREAM else 0
                        codec.queueInputBuffer(i, 0, maxOf(n, 0), maxOf(ex.sampleTime, 0), flags)
                        ex.advance()
                    }
                }
                val o = codec.dequeueOutputBuffer(info, 10_000)
                if (o == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    rate = codec.outputFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE)
                    channels = codec.outputFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
                }
                if (o < 0) continue
                val chunk = ByteArray(info.size)
                codec.getOutputBuffer(o)!!.apply { position(info.offset) }.get(chunk)
                pcm.write(chunk)
                codec.releaseOutputBuffer(o, false)
                if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) break
            }
        } finally {
            codec.stop(); codec.release(); ex.release()
        }
        // The decoder writes 16-bit samples in the device's byte order, channels interleaved.
        val samples = ShortArray(pcm.size() / 2)
        ByteBuffer.wrap(pcm.toByteArray()).order(ByteOrder.nativeOrder()).asShortBuffer().get(samples)
        return ScribeAudio.toMono16k(samples, channels, rate)
    }
}
