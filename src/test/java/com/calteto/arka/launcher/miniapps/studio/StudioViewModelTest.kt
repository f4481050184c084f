package com.calteto.arka.launcher.miniapps.studio

import android.app.Application
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.calteto.arka.bonsaiFiles
import com.calteto.arka.forgetFileProviderRoots
import com.calteto.arka.installModel
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StudioViewModelTest {
    private val app: Application = ApplicationProvider.getApplicationContext()

    @Before
    @After
    fun forgetRoots() = forgetFileProviderRoots()

    private fun until(seconds: Int = 30, done: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    @Test
    fun generatesTwoImagesThenSavesSharesAndDeletes() {
        bonsaiFiles(BonsaiAssets.dir(app))
        val vm = StudioViewModel(app)
        until { vm.state.value.phase == StudioPhase.READY }
        vm.setPrompt("Kucing oranye di atap")
        vm.setStyle("anime")
        vm.setVariations(2)
        vm.setSeedText("42")
        vm.generate()
        until { vm.state.value.phase == StudioPhase.RESULT }
        val s = vm.state.value
        assertEquals("", s.error)
        assertEquals(listOf(42L, 43L), s.batch.map { it.seed }.sorted())
        assertEquals(2, s.history.size)
        val (a, b) = s.batch.map { BitmapFactory.decodeFile(it.file.path) }
        assertEquals(256, a.width)
        assertNotEquals(a.getPixel(128, 128), b.getPixel(128, 128))
        val img = s.selectedImage!!
        assertTrue(File(img.file.path.replace(".png", ".json")).readText().contains("anime illustration"))
        vm.saveToGallery(img)
        until { vm.state.value.notice == "Disimpan ke galeri (Pictures/ARKA)." }
        vm.share(img)
        val shared = shadowOf(app).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(img.file.name, shared.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!.lastPathSegment)
        vm.delete(img)
        until { vm.state.value.selectedImage?.file != img.file }
        assertEquals(1, vm.state.value.batch.size)
        assertFalse(img.file.exists())
        vm.reuse(vm.state.value.batch[0])
        assertEquals(StudioPhase.READY, vm.state.value.phase)
        assertEquals("Kucing oranye di atap", vm.state.value.prompt)
    }

    @Test
    fun arkaRewritesThePromptAndTheUserCanUndoIt() {
        installModel(app, "Rewrite this image idea => **Prompt:** A ginger cat asleep on red roof tiles at dusk")
        val vm = StudioViewModel(app)
        vm.setPrompt("kucing di atap")
        vm.enhance()
        until { !vm.state.value.enhancing }
        assertEquals("A ginger cat asleep on red roof tiles at dusk", vm.state.value.prompt)
        vm.undoEnhance()
        assertEquals("kucing di atap", vm.state.value.prompt)
    }
}
