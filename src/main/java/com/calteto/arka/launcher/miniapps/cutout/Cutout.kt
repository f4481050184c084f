/*
 * Turns a photo and its mask into sticker bytes. cut copies the mask into the alpha channel,
 * trimmed crops the result to the mask's kept region, sticker centers that on a square canvas with
 * an optional white outline, and webp or png encodes it. The mask must match the photo's width and
 * height, because pixels and mask values are paired by index.
 */
package com.calteto.arka.launcher.miniapps.cutout

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.Rect
import android.util.Log
import java.io.ByteArrayOutputStream
import kotlin.math.cos
import kotlin.math.sin

object Cutout {

    /** The source photo with [m] as its alpha channel. */
    fun cut(photo: Bitmap, m: Mask): Bitmap {
        val px = IntArray(photo.width * photo.height)
        photo.getPixels(px, 0, photo.width, 0, 0, photo.width, photo.height)
        val out = Bitmap.createBitmap(
            photo.width, photo.height, Bitmap.Config.ARGB_8888,
        )
        out.setPixels(CutoutMath.apply(px, m), 0, photo.width, 0, 0, photo.width, photo.height)
        return out
    }

    /** Tightest crop around the mask's ink, with a 2% margin. */
    fun trimmed(cut: Bitmap, m: Mask): Bitmap {
        // If no mask value reaches 0.5, the cut comes back uncropped.
        val box = CutoutMath.bounds(m) ?: return cut
        val (left, top, right, bottom) = box
        // The margin is 2% of width plus height, so a 200 by 200 box gets (200 + 200) * 0.02 = 8
        // pixels on each side before clamping.
        val margin = ((right - left + bottom - top) * 0.02f).toInt()
        val l = (left - margin).coerceAtLeast(0)
        val t = (top - margin).coerceAtLeast(0)
        val r = (right + margin).coerceAtMost(cut.width)
        val b = (bottom + margin).coerceAtMost(cut.height)
        return Bitmap.createBitmap(cut, l, t, r - l, b - t)
    }

    /**
     * A square sticker canvas of [size]. With [outline], a white ring a
     * 40th of the canvas wide, drawn as 24 shifted white silhouettes.
     */
    fun sticker(trimmed: Bitmap, outline: Boolean, size: Int = 512): Bitmap {
        val out = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(out)
        val offset = if (outline) size / 40f else 0f
        // 6% inset on each side, plus the outline width
        val inner = size - 2 * (0.06f * size + offset)
        // Taking the smaller ratio makes the longer side fill inner and keeps the aspect ratio.
        val scale = minOf(inner / trimmed.width, inner / trimmed.height)
        val w = (trimmed.width * scale).toInt()
        val h = (trimmed.height * scale).toInt()
        val dst = Rect((size - w) / 2, (size - h) / 2, (size + w) / 2, (size + h) / 2)
        val paint = Paint(Paint.FILTER_BITMAP_FLAG or Paint.ANTI_ALIAS_FLAG)
        if (outline) {
            val white = Paint(paint)
            // SRC_IN keeps each pixel's alpha but paints it white, which gives a white silhouette.
            white.colorFilter = PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN)
            val n = 24
            repeat(n) { i ->
                val a = i * (2 * Math.PI) / n
                val dx = (cos(a) * offset).toInt()
                val dy = (sin(a) * offset).toInt()
                canvas.drawBitmap(
                    trimmed, null,
                    Rect(dst.left + dx, dst.top + dy, dst.right + dx, dst.bottom + dy),
                    white,
                )
            }
        }
        // Drawn last so the photo covers the inside of the white ring.
        canvas.drawBitmap(trimmed, null, dst, paint)
        return out
    }

    /** WebP at the highest quality (90 down to 20 in steps of 10) that fits [maxBytes]. */
    fun webp(b: Bitmap, maxBytes: Int = 100_000): ByteArray {
        var q = 90
        var out = ByteArrayOutputStream()
        while (true) {
            // A fresh stream on each try keeps earlier, larger encodings out of the result.
            out = ByteArrayOutputStream()
            b.compress(Bitmap.CompressFormat.WEBP_LOSSY, q, out)
            // At quality 20 the loop stops even if the output is still larger than maxBytes.
            if (out.size() <= maxBytes || q <= 20) break
            q -= 10
        }
        return out.toByteArray().also {
            Log.d("Cutout", "webp q=$q ${it.size} B")
        }
    }

    fun png(b: Bitmap): ByteArray {
        val out = ByteArrayOutputStream()
        b.compress(Bitmap.CompressFormat.PNG, 100, out)
        return out.toByteArray()
    }
}
