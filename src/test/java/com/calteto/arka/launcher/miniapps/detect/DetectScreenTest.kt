package com.calteto.arka.launcher.miniapps.detect

import android.Manifest
import android.content.ClipboardManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import com.calteto.arka.installModel
import com.calteto.arka.launcher.ui.HomeTheme
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** A camera frame: a tall red box and a blue ball on white. */
fun frame(): Bitmap = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888).apply {
    Canvas(this).apply {
        drawColor(Color.WHITE)
        drawRect(60f, 100f, 220f, 400f, Paint().apply { color = Color.RED })
        drawCircle(460f, 240f, 110f, Paint().apply { color = Color.BLUE })
    }
}

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class DetectScreenTest {
    @get:Rule
    val rule = createAndroidComposeRule<ComponentActivity>()

    private fun click(text: String) = rule.onAllNodes(hasText(text, substring = true) or hasContentDescription(text)).onFirst().performClick()
    private fun see(text: String) = rule.waitUntilAtLeastOneExists(hasText(text, substring = true), 30_000)

    @Test
    fun findsTheShapesInAFrameAndTheModelExplainsTheTappedOne() {
        installModel(rule.activity, "sebagai \"bola\" => Itu bola biru, dipakai untuk bermain.")
        shadowOf(rule.activity.application).grantPermissions(Manifest.permission.CAMERA)
        val vm = ViewModelProvider(rule.activity)[DetectViewModel::class.java]
        rule.setContent { HomeTheme { DetectScreen(onBack = {}) } }
        rule.waitUntil(10_000) { vm.state.value.ready }
        // The camera's part: the frame the analyzer hands on.
        vm.analyze(frame())
        see("2 benda")
        see("botol 100%")
        click("bola 7")
        see("Itu bola biru, dipakai untuk bermain.")
        assertEquals("bola", vm.state.value.selected!!.label)
        click("Salin")
        val clip = rule.activity.getSystemService(ClipboardManager::class.java).primaryClip!!
        assertEquals("Itu bola biru, dipakai untuk bermain.", clip.getItemAt(0).text)
        click("Lanjut")
        assertNull(vm.state.value.frozen)
    }

    @Test
    fun explainingTheWholeFrameNamesWhatWasFoundOnceAModelIsThere() {
        val vm = ViewModelProvider(rule.activity)[DetectViewModel::class.java]
        rule.waitUntil(10_000) { vm.state.value.ready }
        vm.analyze(frame())
        vm.explain(null)
        rule.waitUntil(10_000) { !vm.state.value.busy }
        assertEquals("Model Gemma belum diunduh. Buka ARKA sekali untuk mengunduhnya.", vm.state.value.errMsg)
        installModel(rule.activity, "melihat: 1 botol, 1 bola. => Botol merah dan bola biru di latar putih.")
        vm.explain(null)
        rule.waitUntil(10_000) { !vm.state.value.busy }
        assertEquals("Botol merah dan bola biru di latar putih.", vm.state.value.answer)
    }
}
