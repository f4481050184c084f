package com.calteto.arka.launcher

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.drawable.AdaptiveIconDrawable
import android.graphics.drawable.Drawable

/**
 * Mesin Orbital — merender ikon app jadi "kartu instrumen" bergaya:
 * cangkang gelap bersegi, luminositas warna kategori, glyph dilimit
 * brightness.
 */
object OrbitalIcons {
    /** Warna aksen per kategori. */
    private fun accent(category: AppCategory): Int = when (category) {
        // These literals overflow Int and are typed as Long, so toInt keeps the ARGB bits.
        AppCategory.PRODUKTIF -> 0xFFB8FF3B
        AppCategory.SOSIAL, AppCategory.LAINNYA -> 0xFF7CE8FF
        AppCategory.HIBURAN -> 0xFFFF8A5C
        AppCategory.KEUANGAN -> 0xFF6FF0B0
        AppCategory.BELANJA -> 0xFFFFD86B
        AppCategory.UTILITAS -> 0xFFB18CFF
    }.toInt()

    /** Render ikon app ke bitmap persegi. */
    fun render(icon: Drawable, category: AppCategory, size: Int): Bitmap {
        val accent = accent(category)
        val bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        // The rim is at least 1.5 px, and the rect is inset by half of it so the stroke stays
        // inside the bitmap.
        val rim = (size * 0.025f).coerceAtLeast(1.5f)

        // 1) Cangkang: hull gelap bersegi + glow warna kategori + rim
        val rect = RectF(rim / 2, rim / 2, size - rim / 2, size - rim / 2)
        val radius = size * 0.30f
        val hull = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = HULL }
        canvas.drawRoundRect(rect, radius, radius, hull)
        val glow = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            // A radius of 0.62·size is below the half-diagonal (about 0.71·size), so the glow
            // fades to zero before the corners.
            shader = RadialGradient(
                size / 2f, size / 2f, size * 0.62f,
                withAlpha(accent, 0x38), withAlpha(accent, 0x00),
                Shader.TileMode.CLAMP,
            )
        }
        canvas.drawRoundRect(rect, radius, radius, glow)
        val rimP = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeWidth = rim
            color = withAlpha(accent, 0x73)
        }
        canvas.drawRoundRect(rect, radius, radius, rimP)

        // 2) Glyph — pakai monochrome (ikon tematik android 13+) kalau ada
        val monochrome = (icon as? AdaptiveIconDrawable)?.monochrome
        if (monochrome != null) {
            // SRC_IN paints the accent over every drawn pixel and keeps its alpha. This path
            // returns early without limit.
            drawLayer(canvas, monochrome, size, 1.35f) { PorterDuffColorFilter(accent, PorterDuff.Mode.SRC_IN) }
            return bmp
        }
        val foreground = (icon as? AdaptiveIconDrawable)?.foreground
        // A foreground with under 4% mostly-opaque pixels counts as near-empty.
        if (foreground != null && coverage(foreground, size) > 0.04f) {
            // foreground terisi cukup → layer mandiri, diberi limit brightness
            drawLayer(canvas, foreground, size, 1.30f) { limit(accent, it) }
        } else if (foreground != null) {
            // foreground nyaris transparan → render utuh + limit
            drawLayer(canvas, icon, size, 0.70f) { limit(accent, it) }
        } else {
            // bukan adaptive — render utuh, diberi limit brightness
            drawLayer(canvas, icon, size, 0.62f) { limit(accent, it) }
        }
        return bmp
    }

    /** Fraksi pixel bertinta pada skala kecil — deteksi layer transparan. */
    private fun coverage(d: Drawable, size: Int): Float {
        // Sampled at half size but never below 24 px. A pixel counts when its alpha exceeds 128.
        val s = (size / 2).coerceAtLeast(24)
        val b = Bitmap.createBitmap(s, s, Bitmap.Config.ARGB_8888)
        d.mutate()
        d.setBounds(0, 0, s, s)
        d.draw(Canvas(b))
        val px = IntArray(s * s)
        b.getPixels(px, 0, s, 0, 0, s, s)
        b.recycle()
        var n = 0
        for (p in px) if ((p ushr 24) > 128) n++
        return n / (s * s).toFloat()
    }

    private fun drawLayer(c: Canvas, d: Drawable, size: Int, zoom: Float, filter: (Bitmap) -> android.graphics.ColorFilter) {
        // render ke bitmap sementara, lalu digambar ke kartu dengan filter warna
        val box = (size * zoom).toInt()
        // A zoom above 1 gives a negative offset. For size 100 and zoom 1.35, box is 135 and off
        // is -17. The card-sized layer clips the overflow.
        val off = ((size - box) / 2f).toInt()
        val layer = Bitmap.createBitmap(c.width, c.height, Bitmap.Config.ARGB_8888)
        val lc = Canvas(layer)
        d.mutate()
        d.setBounds(off, off, off + box, off + box)
        d.draw(lc)
        // The filter gets the layer after it is drawn, because limit reads its pixels.
        val p = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG).apply { colorFilter = filter(layer) }
        c.drawBitmap(layer, 0f, 0f, p)
        layer.recycle()
    }

    /**
     * Redistribusi luminositas:
     * - "levels": rentang persentil 5–95 dipetakan ke rentang terang aksen,
     *   sehingga detail antar shade tetap terlihat.
     * - "lift": pixel gelap diberi minimum terang = rona aksen.
     */
    private fun limit(accent: Int, layer: Bitmap): ColorMatrixColorFilter {
        val wr = 0.30f; val wg = 0.59f; val wb = 0.11f
        val pixels = IntArray(layer.width * layer.height)
        layer.getPixels(pixels, 0, layer.width, 0, 0, layer.width, layer.height)
        val lums = pixels.filter { (it ushr 24) > 128 }
            .map { ((it shr 16) and 0xff) * wr + ((it shr 8) and 0xff) * wg + (it and 0xff) * wb }
            .sorted()
        // Index size/20 from each end gives the 5th and 95th percentiles. With no opaque pixels,
        // lo is 0 and hi is 255.
        val lo = lums.getOrElse(lums.size / 20) { 0f }
        val hi = lums.getOrElse(lums.size - 1 - lums.size / 20) { 255f }

        val acc = floatArrayOf(((accent shr 16) and 0xff) / 255f, ((accent shr 8) and 0xff) / 255f, (accent and 0xff) / 255f)
        val a = 0.38f // lantai terang pixel gelap (rona aksen)
        val m = FloatArray(20)
        for (ch in 0..2) {
            val t = acc[ch]
            // When the spread is under 24 levels, the coefficients stay zero, so every pixel
            // becomes the plain accent.
            if (hi - lo < 24f) {
                // gambar nyaris flat → warna aksen penuh
                m[ch * 5 + 4] = t * 255f
                continue
            }
            // This maps lum lo to a·t·255 and hi to t·255. For t=1, lo=40, hi=200: gain ≈ 0.988,
            // offset ≈ 57.4, so 200 maps to 255.
            val gain = (1 - a) * t * 255f / (hi - lo)
            m[ch * 5 + 0] = gain * wr
            m[ch * 5 + 1] = gain * wg
            m[ch * 5 + 2] = gain * wb
            m[ch * 5 + 4] = a * t * 255f - gain * lo   // offset = lantai
        }
        // m is the row-major 4×5 ColorMatrix. Row 3 copies alpha unchanged.
        m[18] = 1f
        return ColorMatrixColorFilter(ColorMatrix(m))
    }

    /**
     * Replaces the alpha byte. a is expected in 0..255.
     */
    private fun withAlpha(color: Int, a: Int) = (a shl 24) or (color and 0xffffff)

    private const val HULL = 0xFF141A24.toInt()
}
