/*
 * Drives the Studio image mini-app end to end under Robolectric: model download with pause and
 * resume, the optional 512 set, prompt rewriting, cancelling, and the screen's generate, save,
 * share and delete flow. Each test builds a StudioViewModel from the shared `models` store, or
 * sets the StudioScreen content, and waits on state or on-screen text rather than on fixed delays.
 * The view-model factory is forgotten before each test, and the store and the file-provider roots
 * are cleared after it. This keeps one test's instances and registrations out of the next.
 */
package com.calteto.arka.launcher.miniapps.studio

import android.app.Application
import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelStore
import androidx.test.core.app.ApplicationProvider
import com.calteto.arka.bonsaiFiles
import com.calteto.arka.forgetFileProviderRoots
import com.calteto.arka.installModel
import com.calteto.arka.launcher.miniapps.MiniApp
import com.calteto.arka.launcher.miniapps.MiniWidgets
import com.calteto.arka.launcher.miniapps.reader.await
import com.calteto.arka.launcher.miniapps.reader.forgetViewModelFactory
import com.calteto.arka.launcher.miniapps.reader.make
import com.calteto.arka.launcher.ui.HomeTheme
import java.io.File
import loopback.HuggingFace
import loopback.Loopback
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowStatFs

@RunWith(RobolectricTestRunner::class)
class StudioTest {
    /**
     * Application context shared by every test; `BonsaiAssets.dir(app)` and `filesDir/studio`
     * under it are where the tests look for model files and generated images.
     */
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * Owns every view model made with `make`; `clear()` empties it after each test.
     */
    private val models = ViewModelStore()

    @get:Rule
    val compose = createAndroidComposeRule<ComponentActivity>()

    @get:Rule
    val hub = TemporaryFolder()

    @Before
    fun forget() = forgetViewModelFactory()

    @After
    fun clear() {
        models.clear()
        forgetFileProviderRoots()
    }

    /**
     * Polls the semantics tree for up to 30 s until some node contains `text` as a substring, and
     * fails the test if none appears in time.
     */
    private fun shows(text: String) = compose.waitUntil(30_000) {
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun downloadsFromHuggingFaceWithPauseAndTheExtra512SetThenDeletes() {
        Loopback.install()
        HuggingFace.root = hub.root
        // Reports Int.MAX_VALUE available blocks on "/", so a free-space check before the download
        // has room to pass.
        ShadowStatFs.registerStats("/", 0, 0, Int.MAX_VALUE)
        // Puts the Bonsai files into the local hub under the repository path that the download
        // requests.
        bonsaiFiles(File(hub.root, "litert-community/Bonsai-Image-ternary-4B"))
        // The largest weights are on the device already: the meta, the tokenizer and the decoders come over the wire.
        val dir = BonsaiAssets.dir(app)
        // Pre-places only the keys starting with "dit" or "textenc" from both the 256 and 512
        // sets. The later `download512` therefore needs only the rest of the 512 set.
        bonsaiFiles(dir, (BonsaiAssets.FILES_256 + BonsaiAssets.FILES_512).filterKeys { it.startsWith("dit") || it.startsWith("textenc") })
        val vm = models.make<StudioViewModel>()
        // Some files are missing, so the view model must settle on NEED_DOWNLOAD before
        // `download()` is called.
        vm.state.await { it.phase == StudioPhase.NEED_DOWNLOAD }
        vm.download()
        val part = File(dir, "vae_dec_256_fp32.tflite.part")
        // Spins until the first bytes reach the `.part` file, so the pause lands mid-file rather
        // than before the transfer starts.
        while (part.length() == 0L) Thread.sleep(1)
        vm.pauseDownload()
        // The pause returns to NEED_DOWNLOAD with the Indonesian "paused; resume any time" notice.
        vm.state.await { it.phase == StudioPhase.NEED_DOWNLOAD && it.notice == "Unduhan dijeda; lanjutkan kapan saja." }
        // The part must still be under 198,831,180 bytes, which shows the pause stopped the
        // transfer before that much arrived.
        assertTrue(part.length() < 198_831_180L)
        vm.download()
        // Resuming finishes at READY, and the byte counter must equal `TOTAL_BYTES`.
        assertEquals(BonsaiAssets.TOTAL_BYTES, vm.state.await { it.phase == StudioPhase.READY }.downloaded)
        vm.download512()
        // Fetching the 512 set switches the size to 512 once `downloading512` goes false.
        vm.state.await { it.has512 && it.size == 512 && !it.downloading512 }
        vm.delete512()
        // Deleting the 512 set must drop the size back to 256.
        vm.state.await { !it.has512 && it.size == 256 }
        vm.setSize(300)
        // With only the 256 set installed, a request for 300 leaves the size at 256.
        assertEquals(256, vm.state.value.size)
        vm.deleteModels()
        vm.state.await { it.phase == StudioPhase.NEED_DOWNLOAD }
        // Deleting the models removes the downloaded tokenizer files too, not just the phase flag.
        assertFalse(File(dir, "tokenizer/vocab.json").exists())
    }

    @Test
    fun arkaRewritesThePromptAndTheUserCanUndoIt() {
        // The scripted reply wraps the text in a "**Prompt:**" label, which `enhance` must strip
        // before storing the prompt.
        installModel(app, "Rewrite this image idea => **Prompt:** A ginger cat asleep on red roof tiles at dusk")
        val vm = models.make<StudioViewModel>()
        vm.setPrompt("kucing di atap")
        vm.enhance()
        vm.state.await { !it.enhancing }
        assertEquals("A ginger cat asleep on red roof tiles at dusk", vm.state.value.prompt)
        // Undo restores the user's own text from before the rewrite.
        vm.undoEnhance()
        assertEquals("kucing di atap", vm.state.value.prompt)
    }

    @Test
    fun cancelStopsThePaintingAndSavesNothing() {
        // With every Bonsai file in place the model starts READY, with no download.
        bonsaiFiles(BonsaiAssets.dir(app))
        val vm = models.make<StudioViewModel>()
        vm.state.await { it.phase == StudioPhase.READY }
        vm.setPrompt("kucing oranye tidur di sofa")
        vm.generate()
        // Waits until painting steps are reported, so `cancel()` interrupts a running generation.
        vm.state.await { it.progressText.startsWith("Melukis langkah") }
        vm.cancel()
        assertEquals("Dibatalkan.", vm.state.await { it.phase == StudioPhase.READY }.notice)
        // A cancelled run must leave the studio output folder empty, or absent.
        assertTrue(File(app.filesDir, "studio").list().orEmpty().isEmpty())
    }

    @Test
    fun makesTwoImagesFromATypedPromptThenSavesSharesAndDeletesOne() {
        bonsaiFiles(BonsaiAssets.dir(app))
        compose.setContent { HomeTheme { StudioScreen(onBack = {}) } }
        shows("Buat gambar")
        // The first node that accepts text input is the prompt field.
        compose.onAllNodes(hasSetTextAction())[0].performTextInput("Kucing oranye di atap")
        compose.onNodeWithText("Anime").performScrollTo().performClick()
        // Asks for two images in the Anime style.
        compose.onNodeWithText("2 gambar").performScrollTo().performClick()
        compose.onNodeWithText("Buat gambar", substring = true).performClick()
        shows("Simpan ke galeri")
        // Each image is saved with a `.json` sidecar, so two sidecars mean two images.
        val made = File(app.filesDir, "studio").listFiles { f -> f.name.endsWith(".json") }!!
        assertEquals(2, made.size)
        // The Anime style must add "anime illustration" to what is saved for the image.
        assertTrue(made[0].readText().contains("anime illustration"))
        compose.onNodeWithText("Simpan ke galeri").performScrollTo().performClick()
        shows("Disimpan ke galeri (Pictures/ARKA).")
        compose.onNodeWithText("Bagikan").performScrollTo().performClick()
        // Sharing starts a chooser, and the intent inside its EXTRA_INTENT must carry the PNG
        // type.
        val shared = shadowOf(app).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("image/png", shared.type)
        compose.onNodeWithText("Hapus").performScrollTo().performClick()
        // The first "Hapus" opens a confirmation, and its last "Hapus" node confirms the delete.
        compose.onAllNodesWithText("Hapus").onLast().performClick()
        // After one image is deleted, the studio folder must come down to two entries.
        compose.waitUntil(10_000) { File(app.filesDir, "studio").list()!!.size == 2 }
        compose.onNodeWithText("Buat gambar baru").performClick()
        shows("RIWAYAT · 1")
        // The home widget's count for STUDIO must agree with the one image left in the history.
        assertEquals(1, MiniWidgets.load(app).getValue(MiniApp.STUDIO).count)
    }
}
