package com.calteto.arka.launcher.miniapps

import android.content.Context
import android.graphics.Bitmap
import android.graphics.ImageDecoder
import android.net.Uri
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Conversions from app-facing media (images, recorded PCM16 audio) to the bytes the engine's
 * vision/audio inputs take:
 *  - Images → an uncompressed 32-bit TGA buffer, decoded with the long edge capped at
 *    [MAX_IMAGE_SIDE].
 *  - Audio → a 16 kHz mono 16-bit WAV (RIFF + PCM).
 */
object Media {
    const val MAX_IMAGE_SIDE = 1024
    const val SAMPLE_RATE = 16000

    /** Decode [uri] capped at [MAX_IMAGE_SIDE] on its long edge and return an ARGB_8888 bitmap. */
    fun loadBitmap(context: Context, uri: Uri): Bitmap {
        val src = ImageDecoder.createSource(context.contentResolver, uri)
        val decoded = ImageDecoder.decodeBitmap(src) { decoder, info, _ ->
            // Software allocation so the pixels can be read back; scale down so the long edge
            // fits MAX_IMAGE_SIDE.
            decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
            val long = maxOf(info.size.width, info.size.height)
            // Scale is at most 1, so images are never upscaled. For example, 4000×3000 gives
            // 1024/4000 = 0.256, which decodes to 1024×768.
            val scale = MAX_IMAGE_SIDE.toFloat() / long
            if (scale < 1f) {
                decoder.setTargetSize(
                    (info.size.width * scale).toInt().coerceAtLeast(1),
                    (info.size.height * scale).toInt().coerceAtLeast(1),
                )
            }
        }
        // Callers always get ARGB_8888; any other decoded config is converted by copying.
        return if (decoded.config == Bitmap.Config.ARGB_8888) decoded
        else decoded.copy(Bitmap.Config.ARGB_8888, false)
    }

    /** Encode [bitmap] as an uncompressed 32-bit TGA (top-left origin, BGRA) byte array. */
    fun tga(bitmap: Bitmap): ByteArray {
        val w = bitmap.width
        val h = bitmap.height
        // One bulk pull instead of per-pixel calls.
        val argb = IntArray(w * h)
        bitmap.getPixels(argb, 0, w, 0, 0, w, h)
        // 20 bytes come before the pixels: an 18-byte header plus a 2-byte ID field left as zeros.
        // For example, a 1024×768 image needs 20 + 3,145,728 bytes.
        val out = ByteArray(20 + w * h * 4)
        out[0] = 2 // image ID length: a 2-byte ID field follows the 18-byte header
        out[2] = 2 // uncompressed true-color
        // Width and height are stored as 16-bit little-endian values. For example, 1024 becomes
        // the bytes 0x00, 0x04.
        out[12] = (w and 0xFF).toByte()
        out[13] = (w shr 8 and 0xFF).toByte()
        out[14] = (h and 0xFF).toByte()
        out[15] = (h shr 8 and 0xFF).toByte()
        out[16] = 32 // bits per pixel
        out[17] = 0x28 // 8 alpha bits + top-left origin
        // Set the byte order and position before asIntBuffer(). The view takes both from this
        // buffer when it is created, so the pixels start at offset 20 in little-endian order.
        ByteBuffer.wrap(out).order(ByteOrder.LITTLE_ENDIAN).apply {
            position(20)
            asIntBuffer().put(argb) // ARGB int === little-endian BGRA bytes
        }
        return out
    }

    /** Wrap raw 16-bit little-endian mono PCM at [sampleRate] in a minimal RIFF/WAVE container. */
    fun wav(pcm: ByteArray, sampleRate: Int = SAMPLE_RATE): ByteArray {
        // The header is 44 bytes: 12 for RIFF/WAVE, 24 for the fmt chunk, and 8 for the data chunk
        // header.
        val out = ByteArray(44 + pcm.size)
        ByteBuffer.wrap(out).order(ByteOrder.LITTLE_ENDIAN).apply {
            // The RIFF size counts everything after its own 8-byte tag and length field, which is
            // 36 + the data size.
            put("RIFF".toByteArray()); putInt(36 + pcm.size); put("WAVE".toByteArray())
            put("fmt ".toByteArray()); putInt(16); putShort(1) // PCM
            putShort(1) // mono
            // One frame is 2 bytes (mono, 16-bit). So 16000 Hz gives a byte rate of 32000.
            putInt(sampleRate); putInt(sampleRate * 2) // byte rate
            putShort(2); putShort(16) // block align, bits/sample
            put("data".toByteArray()); putInt(pcm.size)
            put(pcm)
        }
        return out
    }
}
