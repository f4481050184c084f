/*
 * Checks CutoutMath's pure mask arithmetic on small arrays, and the StickerPack store and its
 * content provider. It runs under Robolectric with native graphics so Bitmaps and sticker files
 * are real.
 */
package com.calteto.arka.launcher.miniapps.cutout

import android.app.Application
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CutoutTest {
    private val app: Application = ApplicationProvider.getApplicationContext()

    @Test
    fun theModelsInputIsPlanarAndItsOutputIsStretchedSharpenedAndResized() {
        // 0x7F102030 loses its alpha byte and yields R, G, B each divided by 255, in planar order.
        // minMax stretches 2..4 to 0..1 and returns zeros for a flat input. crisp sends 0.35 and
        // below to 0, 0.65 and above to 1, and keeps 0.5. Resizing [0, 1] from width 2 to 4
        // samples at pixel centres −0.25, 0.25, 0.75, 1.25, clamped, giving 0, 0.25, 0.75, 1.
        assertArrayEquals(floatArrayOf(0x10 / 255f, 0x20 / 255f, 0x30 / 255f), CutoutMath.toPlanar(intArrayOf(0x7F102030)), 1e-6f)
        assertArrayEquals(floatArrayOf(0f, 0.5f, 1f), CutoutMath.minMax(floatArrayOf(2f, 3f, 4f)), 1e-6f)
        assertArrayEquals(floatArrayOf(0f, 0f), CutoutMath.minMax(floatArrayOf(7f, 7f)), 0f)
        assertArrayEquals(floatArrayOf(0f, 0f, 0.5f, 1f, 1f), CutoutMath.crisp(floatArrayOf(0.1f, 0.35f, 0.5f, 0.65f, 0.9f)), 1e-6f)
        assertArrayEquals(floatArrayOf(0f, 0.25f, 0.75f, 1f), CutoutMath.resize(floatArrayOf(0f, 1f), 2, 1, 4, 1).a, 1e-6f)
    }

    @Test
    fun tapsAddToAndCarveTheMaskAndTheCutKeepsItsBounds() {
        val m = Mask(3, 1, floatArrayOf(1f, 1f, 0f))
        val o = Mask(3, 1, floatArrayOf(1f, 0.5f, 0.6f))
        // add keeps the larger value per pixel: max(1,1), max(1,0.5), max(0,0.6).
        assertArrayEquals(floatArrayOf(1f, 1f, 0.6f), CutoutMath.add(m, o).a, 0f)
        // subtract leaves 0, 0.5, 0: what remains of m where o is taken away.
        assertArrayEquals(floatArrayOf(0f, 0.5f, 0f), CutoutMath.subtract(m, o).a, 0f)
        // The opaque red pixel at mask 0.5 gets alpha 0x80, from 255 × 0.5 rounded. The second
        // pixel at mask 0 keeps its RGB with alpha 0.
        assertArrayEquals(intArrayOf(0x80FF0000.toInt(), 0x00123456), CutoutMath.apply(intArrayOf(-0x10000, 0x7F123456), Mask(2, 1, floatArrayOf(0.5f, 0f))))
        // Coverage counts pixels at 0.5 or more: 0.5 and 1 make 2 of 4, and 0.49 does not count.
        assertEquals(0.5f, Mask(2, 2, floatArrayOf(0.5f, 0.49f, 1f, 0f)).coverage())
        val dot = Mask(3, 3, FloatArray(9).also { it[5] = 0.5f })
        // Index 5 of a 3 × 3 mask is x 2, y 1; the expected [2, 1, 3, 2] is left, top, then right
        // and bottom one past the pixel.
        assertArrayEquals(intArrayOf(2, 1, 3, 2), CutoutMath.bounds(dot))
        // No pixel reaches 0.5, so there are no bounds.
        assertNull(CutoutMath.bounds(Mask(2, 1, floatArrayOf(0.49f, 0f))))
    }

    private fun sticker() = Cutout.sticker(Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).apply { eraseColor(-0x10000) }, true)

    @Test
    fun thePackTakesThirtyStickersAndItsTrayGoesWithTheLast() {
        // A blank emoji falls back to DEFAULT_EMOJI, and after this first add the pack version
        // reads "2".
        val first = StickerPack.add(app, sticker(), " ")!!
        assertEquals(StickerPack.DEFAULT_EMOJI, StickerPack.emoji(app, first))
        assertEquals("2", StickerPack.version(app))
        // Copies the first sticker into MAX − 1 more files in the pack directory, so the pack is
        // full without running the encoder again.
        repeat(StickerPack.MAX - 1) { File(StickerPack.dir(app), "s_$it.webp").writeBytes(first.readBytes()) }
        // A full pack refuses another sticker with null.
        assertNull(StickerPack.add(app, sticker(), "😂"))
        assertEquals(StickerPack.MAX, StickerPack.stickers(app).size)
        StickerPack.stickers(app).forEach { StickerPack.delete(app, it) }
        // Deleting every sticker also removes the tray image, leaving the directory empty.
        assertFalse(File(StickerPack.dir(app), StickerPack.TRAY).exists())
        assertEquals(emptyList<File>(), StickerPack.dir(app).listFiles()!!.toList())
    }

    @Test
    fun whatsAppReadsThePackStickersAndTheirFilesOnlyThroughTheProvider() {
        val f = StickerPack.add(app, sticker(), "😂")!!
        File(app.filesDir, "rahasia.txt").writeText("bukan stiker")
        val base = "content://${StickerPack.authority(app)}"
        // Reads every column of every row as a string, so whole rows compare as lists.
        fun rows(path: String) = app.contentResolver.query(Uri.parse("$base/$path"), null, null, null, null)!!.use { c ->
            generateSequence { if (c.moveToNext()) (0 until c.columnCount).map { c.getString(it) } else null }.toList()
        }
        // One metadata row of 13 columns: identifier, name, publisher, tray file, six empty
        // fields, version "2" and two "0" flags.
        assertEquals(listOf(listOf("arka_stiker", "Stiker ARKA", "ARKA Home", "tray.png", "", "", "", "", "", "", "2", "0", "0")), rows("metadata"))
        assertEquals(rows("metadata"), rows("metadata/arka_stiker"))
        // An unknown pack identifier yields no rows rather than the real pack.
        assertEquals(emptyList<List<String>>(), rows("metadata/lain"))
        assertEquals(listOf(listOf(f.name, "😂", "Stiker ARKA")), rows("stickers/arka_stiker"))
        // The tray asset is served as an image 96 px wide.
        val tray = app.contentResolver.openInputStream(Uri.parse("$base/stickers_asset/arka_stiker/tray.png"))!!.use(BitmapFactory::decodeStream)
        assertEquals(96, tray.width)
        assertEquals("image/webp", app.contentResolver.getType(Uri.parse("$base/stickers_asset/arka_stiker/${f.name}")))
        // A wrong pack identifier and an encoded "../" path both give no stream, even though the
        // text file exists in filesDir.
        for (bad in listOf("stickers_asset/lain/${f.name}", "stickers_asset/arka_stiker/..%2Frahasia.txt")) {
            assertNull(app.contentResolver.openInputStream(Uri.parse("$base/$bad")))
        }
    }
}
