package com.calteto.arka.launcher.miniapps.cutout

object CutoutMath {
    /**
     * Model side length; each planar channel holds 1024*1024 = 1,048,576 floats.
     */
    const val SIZE = 1024

    /** Planar (CHW) RGB input scaled to 0..1. */
    fun toPlanar(px: IntArray): FloatArray {
        val length = px.size
        val out = FloatArray(length * 3)
        for (i in 0 until length) {
            val p = px[i]
            // Red plane first, then green, then blue; the alpha byte is dropped.
            out[i] = ((p shr 16) and 0xFF) / 255f
            out[length + i] = ((p shr 8) and 0xFF) / 255f
            out[length * 2 + i] = (p and 0xFF) / 255f
        }
        return out
    }

    /** Smoothstep over 0.35..0.65, in place. */
    fun crisp(a: FloatArray): FloatArray {
        val length = a.size
        for (i in 0 until length) {
            val p = a[i]
            // 0.35 or below gives 0, 0.65 or above gives 1, and 0.5 gives 0.5.
            val t = ((p - 0.35f) / 0.3f).coerceIn(0f, 1f)
            a[i] = t * t * (3f - 2f * t)
        }
        return a
    }

    /** Stretches [a] in place to 0..1; a flat input becomes all zero. */
    fun minMax(a: FloatArray): FloatArray {
        var lo = Float.MAX_VALUE
        var hi = -Float.MAX_VALUE
        for (v in a) {
            if (v < lo) lo = v
            if (v > hi) hi = v
        }
        val range = hi - lo
        // A flat output would divide by almost zero, so it is treated as an empty mask.
        if (range < 1e-6f) {
            a.fill(0f)
            return a
        }
        for (i in a.indices) a[i] = (a[i] - lo) / range
        return a
    }

    /** Bilinear resize (edge-hugging). */
    fun resize(src: FloatArray, sw: Int, sh: Int, dw: Int, dh: Int): Mask {
        val out = FloatArray(dw * dh)
        val rx = sw.toFloat() / dw
        val ry = sh.toFloat() / dh
        for (y in 0 until dh) {
            // Maps pixel centres; scaling 1024 to 2048, y=0 gives -0.25, clamped to row 0.
            val fy = ((y + 0.5f) * ry - 0.5f).coerceIn(0f, sh - 1f)
            val y0 = fy.toInt()
            // The last row and column reuse themselves as the neighbour to stay in bounds.
            val y1 = minOf(y0 + 1, sh - 1)
            val fy2 = fy - y0
            for (x in 0 until dw) {
                val fx = ((x + 0.5f) * rx - 0.5f).coerceIn(0f, sw - 1f)
                val x0 = fx.toInt()
                val x1 = minOf(x0 + 1, sw - 1)
                val fx2 = fx - x0
                val top = src[y0 * sw + x0] * (1 - fx2) + src[y0 * sw + x1] * fx2
                val bot = src[y1 * sw + x0] * (1 - fx2) + src[y1 * sw + x1] * fx2
                out[y * dw + x] = (top * (1 - fy2) + bot * fy2).coerceIn(0f, 1f)
            }
        }
        return Mask(dw, dh, out)
    }

    /** Mask surgery: union of [m] and [o], and [m] with [o] carved out. */
    fun add(m: Mask, o: Mask): Mask =
        Mask(m.w, m.h, FloatArray(m.a.size) { maxOf(m.a[it], o.a[it]) })

    /**
     * o at 1 removes a pixel fully, o at 0.5 halves it.
     */
    fun subtract(m: Mask, o: Mask): Mask =
        Mask(
            m.w, m.h,
            FloatArray(m.a.size) { (m.a[it] * (1 - o.a[it])).coerceIn(0f, 1f) },
        )

    /** Source RGB with the mask as alpha. */
    fun apply(px: IntArray, m: Mask): IntArray {
        val length = px.size
        val out = IntArray(length)
        for (i in 0 until length) {
            // Rounds to nearest: 0.5 gives 0.5*255+0.5 = 128.
            out[i] = ((m.a[i] * 255f + 0.5f).toInt().coerceIn(0, 255) shl 24) or
                (px[i] and 0xFFFFFF)
        }
        return out
    }

    /**
     * Bounding box of the kept region (alpha >= 0.5) as
     * (left, top, right, bottom) in mask coordinates, right and bottom
     * exclusive, or null if nothing is kept.
     */
    fun bounds(m: Mask): IntArray? {
        // Start past every edge so the first kept pixel sets all four; r stays -1 when none is
        // kept.
        var l = m.w
        var t = m.h
        var r = -1
        var b = -1
        for (y in 0 until m.h) for (x in 0 until m.w) {
            if (m.a[y * m.w + x] >= 0.5f) {
                if (x < l) l = x
                if (x > r) r = x
                if (y < t) t = y
                if (y > b) b = y
            }
        }
        return if (r < 0) null else intArrayOf(l, t, r + 1, b + 1)
    }
}
