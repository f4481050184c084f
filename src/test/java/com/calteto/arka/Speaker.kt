package com.calteto.arka

import android.media.AudioTrack
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowAudioTrack

/**
 * The device's speaker (robolectric.properties names it): float samples written to an AudioTrack reach Robolectric's
 * (its audio data listeners, its playback head) as bytes, and a blocking write takes as long as the samples play.
 */
@Implements(AudioTrack::class)
class PlayingAudioTrack : ShadowAudioTrack() {
    @RealObject
    private lateinit var track: AudioTrack

    @Implementation
    protected fun native_write_float(data: FloatArray, offset: Int, size: Int, format: Int, blocking: Boolean): Int {
        val bytes = ByteBuffer.allocate(4 * size).order(ByteOrder.nativeOrder())
            .apply { asFloatBuffer().put(data, offset, size) }.array()
        // The speaker's write is not interruptible: an interrupt stays pending for the app's next wait.
        if (blocking) runCatching { Thread.sleep(size * 1000L / track.sampleRate) }.onFailure { Thread.currentThread().interrupt() }
        return native_write_byte(bytes, 0, bytes.size, format, blocking) / 4
    }
}
