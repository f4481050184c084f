/*
 * Runs the cutout screen end to end under Robolectric with native graphics. It downloads two
 * segmentation models from a local Hugging Face root, picks a generated photo through the gallery
 * result, and narrows the mask with a tap. It then undoes, saves, shares, makes three stickers and
 * hands the pack to WhatsApp. Network calls go through Loopback, model files sit in a temporary
 * folder, and activity results are fed back by hand through the shadow activity.
 */
package com.calteto.arka.launcher.miniapps.cutout

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.lifecycle.ViewModelProvider
import com.calteto.arka.launcher.installApp
import com.calteto.arka.launcher.miniapps.reader.forgetViewModelFactory
import com.calteto.arka.launcher.ui.HomeTheme
import com.calteto.arka.writeModel
import java.io.File
import loopback.HuggingFace
import loopback.Loopback
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowStatFs

/** A photo of a red box (18% of it) and a blue disc (13%) on white, as a file the gallery hands over. */
fun photo(dir: File): Uri {
    // On 400 × 300 = 120,000 px, the 120 × 180 box is 21,600 px (18%) and the radius-70 disc about
    // 15,394 px (near 13%). Together they cover about 31%, which the screen shows as "Objek 30%".
    val b = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888)
    Canvas(b).apply {
        drawColor(Color.WHITE)
        drawRect(40f, 60f, 160f, 240f, Paint().apply { color = Color.RED })
        drawCircle(290f, 150f, 70f, Paint().apply { color = Color.BLUE })
    }
    // Writes the bitmap as PNG, which is lossless whatever the quality value, and returns a file
    // Uri for the gallery result.
    return Uri.fromFile(File(dir, "foto.png").apply { outputStream().use { b.compress(Bitmap.CompressFormat.PNG, 100, it) } })
}

/** Hapus Latar's two models in the Hugging Face stand-in's [store], as zeros of their sizes (the stand-ins only open them). */
fun cutoutModels(store: File) =
    mapOf("litert-community/ormbg-LiteRT" to CutoutAssets.AUTO, "litert-community/MediaPipe-InteractiveSegmenter-MagicTouch" to CutoutAssets.TOUCH)
        .forEach { (repo, asset) -> asset.files.forEach { (name, size) -> writeModel(File(store, "$repo/$name"), "", size) } }

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class CutoutScreenTest {
    @get:Rule
    val rule = createAndroidComposeRule<ComponentActivity>()

    @get:Rule
    val store = TemporaryFolder()

    @Before
    fun hosts() {
        // Loopback is installed before any download starts, and the Hugging Face root points at
        // the temporary folder that cutoutModels fills.
        Loopback.install()
        forgetViewModelFactory()
        HuggingFace.root = store.root
        // Registers file-system stats for "/" with 0 total and free blocks but 1,000,000 available
        // blocks.
        ShadowStatFs.registerStats("/", 0, 0, 1_000_000)
        cutoutModels(store.root)
    }

    /**
     * Matches either visible text or a content description and clicks the first match, since icons
     * carry only descriptions.
     */
    private fun click(text: String) = rule.onAllNodes(hasText(text) or hasContentDescription(text)).onFirst().performClick()
    /**
     * Allows 60 s, as downloads and segmentation run before these texts appear.
     */
    private fun see(text: String) = rule.waitUntilAtLeastOneExists(hasText(text, substring = true), 60_000)
    private val activity get() = shadowOf(rule.activity)

    @Test
    fun downloadsCutsAPhotoRefinesUndoesSavesSharesAndMakesStickersForWhatsApp() {
        rule.setContent { HomeTheme { CutoutScreen(onBack = {}) } }
        val vm = ViewModelProvider(rule.activity)[CutoutViewModel::class.java]
        click("Unduh")
        see("Model siap. Pilih foto.")
        click("Galeri")
        // The gallery launch is captured as a started-for-result intent; answering it with
        // RESULT_OK and the photo's Uri stands in for the user's pick.
        activity.receiveResult(activity.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(photo(store.root)))
        see("Objek 30%")
        click("Hanya ini")
        // A tap at 25% of the width and 50% of the height maps to pixel (100, 150) of the 400 ×
        // 300 photo, inside the red box. "Hanya ini" then keeps only that object, dropping
        // coverage to 18%.
        rule.onNode(hasContentDescription("Hasil potongan", substring = true)).performTouchInput { click(Offset(width * 0.25f, height * 0.5f)) }
        see("Objek 18%")
        // The disc's centre is now fully transparent (alpha 0 after the shift), while the box
        // keeps its red.
        assertEquals(0, vm.state.value.result!!.getPixel(300, 150) ushr 24)
        assertEquals(Color.RED, vm.state.value.result!!.getPixel(100, 150))
        click("Urungkan")
        see("Objek 30%")
        click("Simpan PNG")
        see("Tersimpan di Galeri")
        click("Bagikan")
        rule.waitUntil(10_000) { activity.peekNextStartedActivity() != null }
        // "Bagikan" starts a chooser; the real share intent sits in its EXTRA_INTENT, and the PNG
        // Uri is that intent's EXTRA_STREAM.
        val shared = activity.nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        val png = BitmapFactory.decodeStream(rule.activity.contentResolver.openInputStream(shared.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!))
        // Box and disc together span x 40–360 and y 60–240, which is 320 × 180 px; the shared PNG
        // is 20 px larger in each dimension.
        assertEquals(listOf(340, 200), listOf(png.width, png.height))
        // Each press adds one sticker, and the counter shown goes 1, 2, 3.
        repeat(3) { n -> click("Jadikan stiker"); see("Stiker dibuat (${n + 1})") }
        assertEquals(512, BitmapFactory.decodeFile(StickerPack.stickers(rule.activity)[0].path).width)
        // Installs a package named com.whatsapp so the "Tambah ke WhatsApp" action finds an app to
        // hand the pack to.
        installApp(rule.activity, "com.whatsapp", "WhatsApp")
        click("Tambah ke WhatsApp")
        rule.waitUntil(10_000) { activity.peekNextStartedActivityForResult() != null }
        val add = activity.nextStartedActivityForResult.intent
        assertEquals("com.whatsapp.intent.action.ENABLE_STICKER_PACK", add.action)
        // Replying RESULT_OK with no data counts as the pack being added.
        activity.receiveResult(add, Activity.RESULT_OK, null)
        see("Paket Stiker ARKA ada di WhatsApp.")
    }
}
