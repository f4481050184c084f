/*
 * Stand-in for MediaPipe's image container (com.google.mediapipe.framework.image), which no registry serves: an image
 * is a bitmap (the tasks' input) or a buffer of one float per pixel (the interactive segmenter's mask).
 */
package com.google.mediapipe.framework.image

import android.graphics.Bitmap
import java.nio.ByteBuffer

class MPImage internal constructor(val width: Int, val height: Int, val bitmap: Bitmap?, val buffer: ByteBuffer?)

class BitmapImageBuilder(private val bitmap: Bitmap) {
    fun build() = MPImage(bitmap.width, bitmap.height, bitmap, null)
}

object ByteBufferExtractor {
    @JvmStatic
    fun extract(image: MPImage): ByteBuffer = requireNotNull(image.buffer) { "Image is not stored as a buffer" }.duplicate()
}
