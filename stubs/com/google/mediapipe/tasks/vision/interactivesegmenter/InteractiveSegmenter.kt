/*
 * Stand-in for MediaPipe's InteractiveSegmenter (com.google.mediapipe.tasks.vision.interactivesegmenter), which no
 * registry serves: it opens its model, and segments the image it was given by growing a region from each stroke's
 * points over the neighbouring pixels whose colour is close to the point's. The mask is one float per pixel (1 inside).
 */
package com.google.mediapipe.tasks.vision.interactivesegmenter

import android.content.Context
import com.google.mediapipe.framework.image.MPImage
import com.google.mediapipe.tasks.components.containers.NormalizedKeypoint
import com.google.mediapipe.tasks.core.BaseOptions
import java.nio.ByteBuffer

/**
 * Keeps the pixels given to setImage, so setImage must come first; segment then fills outward from
 * each stroke point through neighbouring pixels whose squared RGB distance from that point is at
 * most 48², and gives an all-zero mask when no points are given. createFromOptions only checks
 * that the model opens, while MediaPipe loads and runs the model.
 */
class Stroke private constructor(val points: List<NormalizedKeypoint>) {
    enum class BrushMode { POSITIVE }

    class Builder {
        private var points = emptyList<NormalizedKeypoint>()
        fun setBrushMode(mode: BrushMode) = this
        fun setPoints(points: List<NormalizedKeypoint>) = apply { this.points = points }
        fun setCompleted(completed: Boolean) = this
        fun build() = Stroke(points)
    }

    companion object {
        @JvmStatic fun builder() = Builder()
    }
}

class InteractiveSegmenterOptions private constructor(val baseOptions: BaseOptions) {
    class Builder {
        private var base: BaseOptions? = null
        fun setBaseOptions(options: BaseOptions) = apply { base = options }
        fun build() = InteractiveSegmenterOptions(requireNotNull(base))
    }

    companion object {
        @JvmStatic fun builder() = Builder()
    }
}

class InteractiveSegmenter private constructor() : AutoCloseable {
    private var w = 0
    private var h = 0
    private var px = IntArray(0)

    fun setImage(image: MPImage) {
        val b = requireNotNull(image.bitmap)
        w = b.width
        h = b.height
        px = IntArray(w * h).also { b.getPixels(it, 0, w, 0, 0, w, h) }
    }

    fun segment(strokes: List<Stroke>): MPImage {
        check(px.isNotEmpty()) { "No image set" }
        val inside = BooleanArray(w * h)
        val stack = ArrayDeque<Int>()
        for (p in strokes.flatMap { it.points }) {
            val seed = (p.y() * (h - 1)).toInt() * w + (p.x() * (w - 1)).toInt()
            stack.addLast(seed)
            while (stack.isNotEmpty()) {
                val i = stack.removeLast()
                if (inside[i] || distance(px[i], px[seed]) > TOLERANCE) continue
                inside[i] = true
                val x = i % w
                if (x > 0) stack.addLast(i - 1)
                if (x < w - 1) stack.addLast(i + 1)
                if (i >= w) stack.addLast(i - w)
                if (i < w * (h - 1)) stack.addLast(i + w)
            }
        }
        val out = ByteBuffer.allocate(w * h * 4)
        inside.forEach { out.putFloat(if (it) 1f else 0f) }
        return MPImage(w, h, null, out.rewind() as ByteBuffer)
    }

    override fun close() {
        px = IntArray(0)
    }

    private fun distance(a: Int, b: Int): Int =
        (0..16 step 8).sumOf { s -> ((a shr s and 0xFF) - (b shr s and 0xFF)).let { it * it } }

    companion object {
        private const val TOLERANCE = 48 * 48

        @JvmStatic
        fun createFromOptions(context: Context, options: InteractiveSegmenterOptions): InteractiveSegmenter {
            options.baseOptions.open(context).close()
            return InteractiveSegmenter()
        }
    }
}
