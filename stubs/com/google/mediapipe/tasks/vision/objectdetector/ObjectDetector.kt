/*
 * Stand-in for MediaPipe's ObjectDetector (com.google.mediapipe.tasks.vision.objectdetector), which no registry serves:
 * it opens its model, and finds the solid blobs of colour in a frame: on a grid of at most 160 cells a side, the
 * 4-connected runs of one colour (3 bits a channel) other than the border's commonest. A blob's score is how much of
 * its box it fills, and its label names its shape (a box that it fills, by its proportions; a round one; else a kite).
 */
package com.google.mediapipe.tasks.vision.objectdetector

import android.content.Context
import android.graphics.RectF
import com.google.mediapipe.framework.image.MPImage
import com.google.mediapipe.tasks.components.containers.Category
import com.google.mediapipe.tasks.components.containers.Detection
import com.google.mediapipe.tasks.core.BaseOptions
import com.google.mediapipe.tasks.vision.core.RunningMode

/**
 * Scans a grid sampled from the bitmap for blobs of one colour, scores each by how much of its box
 * it fills, keeps those at or above scoreThreshold, then sorts by score and trims to maxResults
 * unless it is negative.
 */
class ObjectDetectorResult(private val detections: List<Detection>) {
    fun detections() = detections
}

class ObjectDetector private constructor(private val options: ObjectDetectorOptions) : AutoCloseable {
    class ObjectDetectorOptions private constructor(
        val baseOptions: BaseOptions,
        val maxResults: Int,
        val scoreThreshold: Float,
    ) {
        class Builder {
            private var base: BaseOptions? = null
            private var maxResults = -1
            private var scoreThreshold = 0f
            fun setBaseOptions(options: BaseOptions) = apply { base = options }
            /**
             * The running mode is ignored here, unlike MediaPipe, which records it and checks that
             * each call matches it.
             */
            fun setRunningMode(mode: RunningMode) = this
            fun setMaxResults(n: Int) = apply { maxResults = n }
            fun setScoreThreshold(t: Float) = apply { scoreThreshold = t }
            fun build() = ObjectDetectorOptions(requireNotNull(base), maxResults, scoreThreshold)
        }

        companion object {
            @JvmStatic fun builder() = Builder()
        }
    }

    fun detect(image: MPImage): ObjectDetectorResult {
        val b = requireNotNull(image.bitmap)
        val step = maxOf(1, maxOf(b.width, b.height) / 160)
        val gw = b.width / step
        val gh = b.height / step
        val px = IntArray(b.width * b.height).also { b.getPixels(it, 0, b.width, 0, 0, b.width, b.height) }
        val key = IntArray(gw * gh) { i -> px[i / gw * step * b.width + i % gw * step].let { (it shr 5 and 7) or (it shr 10 and 0x38) or (it shr 15 and 0x1C0) } }
        val border = key.indices.filter { it < gw || it >= gw * (gh - 1) || it % gw == 0 || it % gw == gw - 1 }
        val background = border.groupingBy { key[it] }.eachCount().maxByOrNull { it.value }?.key
        val seen = BooleanArray(key.size)
        val found = mutableListOf<Detection>()
        for (start in key.indices) {
            if (seen[start] || key[start] == background) continue
            var (l, t, r, btm) = listOf(gw, gh, -1, -1)
            var area = 0
            val stack = ArrayDeque(listOf(start))
            seen[start] = true
            while (stack.isNotEmpty()) {
                val i = stack.removeLast()
                val x = i % gw
                val y = i / gw
                area++
                l = minOf(l, x); r = maxOf(r, x); t = minOf(t, y); btm = maxOf(btm, y)
                for (n in listOf(if (x > 0) i - 1 else -1, if (x < gw - 1) i + 1 else -1, i - gw, i + gw)) {
                    if (n in key.indices && !seen[n] && key[n] == key[start]) { seen[n] = true; stack.addLast(n) }
                }
            }
            if (area < maxOf(4, key.size / 400)) continue
            val bw = r - l + 1f
            val bh = btm - t + 1f
            val fill = area / (bw * bh)
            val label = when {
                fill > 0.9f && bw > 1.4f * bh -> "tv"
                fill > 0.9f && bh > 1.4f * bw -> "bottle"
                fill > 0.9f -> "book"
                fill > 0.7f -> "sports ball"
                else -> "kite"
            }
            val box = RectF(l * step * 1f, t * step * 1f, (r + 1f) * step, (btm + 1f) * step)
            if (fill >= options.scoreThreshold) found += Detection(listOf(Category(label, fill)), box)
        }
        val sorted = found.sortedByDescending { it.categories()[0].score() }
        return ObjectDetectorResult(if (options.maxResults < 0) sorted else sorted.take(options.maxResults))
    }

    override fun close() = Unit

    companion object {
        @JvmStatic
        fun createFromOptions(context: Context, options: ObjectDetectorOptions): ObjectDetector {
            // Only checks that the model file opens; MediaPipe also loads it, so a file that is
            // not a model fails there but passes here.
            options.baseOptions.open(context).close()
            return ObjectDetector(options)
        }
    }
}
