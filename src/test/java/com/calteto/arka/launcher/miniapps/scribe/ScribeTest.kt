/*
 * Tests the Scribe mini-app under Robolectric. A recording or an imported WAV is sent through the
 * installed model rules, first to transcribe it and then to summarise it. The resulting note is
 * checked on screen through Compose, in ScribeStore, and in ArkaStore's to-do list. The first test
 * drives the whole UI. The others call ScribeViewModel directly, creating it with make only after
 * the rules are installed and then awaiting the READY phase. forgetViewModelFactory runs before
 * each test, and the store is cleared after it.
 */
package com.calteto.arka.launcher.miniapps.scribe

import android.app.Application
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelStore
import androidx.test.core.app.ApplicationProvider
import com.calteto.arka.ArkaStore
import com.calteto.arka.SupertonicModel
import com.calteto.arka.installModel
import com.calteto.arka.launcher.miniapps.Media
import com.calteto.arka.launcher.miniapps.ModelPhase
import com.calteto.arka.launcher.miniapps.reader.await
import com.calteto.arka.launcher.miniapps.reader.forgetViewModelFactory
import com.calteto.arka.launcher.miniapps.reader.make
import com.calteto.arka.launcher.ui.HomeTheme
import com.calteto.arka.serveWav
import com.calteto.arka.speakingMic
import com.calteto.arka.tone
import java.io.File
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import supertonic.SupertonicVoice

@RunWith(RobolectricTestRunner::class)
class ScribeTest {
    @get:Rule
    val compose = createAndroidComposeRule<ComponentActivity>()
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val store = ViewModelStore()

    @Before
    fun forget() = forgetViewModelFactory()

    @After
    fun clear() = store.clear()

    /**
     * True once any node shows the text, or contains it when substring is set; fetching finds zero
     * nodes without failing, which suits waitUntil.
     */
    private fun shown(text: String, substring: Boolean = false) =
        compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()

    /**
     * The rules are installed before make so the new view model finds them; await then blocks
     * until the phase is READY.
     */
    private fun ready(rules: String): ScribeViewModel {
        installModel(app, rules)
        return store.make<ScribeViewModel>().also { vm -> vm.state.await { it.phase == ModelPhase.READY } }
    }

    @Test
    fun aRecordingIsTranscribedSummarisedSavedSentToTodoSharedAndDeleted() {
        // A prompt with the audio marker yields one transcript line; the summary prompt yields a
        // title, one point and one action in the headed format that ScribeParser reads.
        installModel(
            app,
            """
            <audio> => Budi akan kirim laporan hari Jumat.
            Berikut transkrip => JUDUL: Rapat tim\nRINGKASAN:\n- Laporan dikirim Jumat.\nTINDAKAN:\n- Budi kirim laporan
            """.trimIndent(),
        )
        speakingMic()
        compose.setContent { HomeTheme { ScribeScreen(onBack = {}) } }
        // Waits up to 20 s for the status text that begins "Offline · " before recording starts.
        compose.waitUntil(20_000) { shown("Offline · ", true) }
        compose.onNodeWithText("Mulai merekam").performClick()
        // A real 1.5 s pause gives the recording some length before it is finished and processed.
        Thread.sleep(1_500)
        compose.onNodeWithText("Selesai & proses").performClick()
        compose.waitUntil(20_000) { shown("Rapat tim") }
        compose.onNodeWithText("• Laporan dikirim Jumat.").assertExists()
        compose.onNodeWithText("Transkrip").performClick()
        // Each transcript segment is shown with its start as mm:ss; the single clip starts at
        // 00:00.
        compose.onNodeWithText("00:00  Budi akan kirim laporan hari Jumat.").assertExists()
        compose.onNodeWithText("Tindakan").performClick()
        // Sending all actions adds each one to ArkaStore's to-do list and shows it ticked in the
        // note.
        compose.onNodeWithText("Semua ke to-do").performClick()
        compose.waitUntil { shown("1 tindakan masuk ke to-do ARKA.") }
        compose.onNodeWithText("✓ Budi kirim laporan").assertExists()
        assertEquals(listOf("Budi kirim laporan"), ArkaStore(app).todos().map { it.text })
        compose.onNodeWithText("Bacakan ringkasan").performClick()
        // Without the voice files, the read-aloud button reports the missing voice instead of
        // speaking.
        compose.onNodeWithText("Suara Supertonic belum terpasang. Pasang lewat pengaturan ARKA.").assertExists()
        // Once the voice is installed the summary is read aloud, its button stopping it while the speaker plays.
        SupertonicVoice.write(SupertonicModel.dir(app))
        compose.onNodeWithText("Bacakan ringkasan").performClick()
        compose.waitUntil(20_000) { shown("Berhenti") }
        // The original label coming back means playback ended on its own.
        compose.waitUntil(20_000) { shown("Bacakan ringkasan") }

        // Back on the list the saved note opens again; its menu shares and deletes it.
        compose.onNodeWithContentDescription("Kembali").performClick()
        // The note's added set holds action index 0, the one sent to the to-do list.
        assertEquals(listOf(setOf(0)), ScribeStore(app).load().map { it.added })
        compose.onNodeWithText("Rapat tim").performClick()
        compose.onNodeWithContentDescription("Menu").performClick()
        compose.onNodeWithText("Bagikan").performClick()
        // Sharing starts a chooser, and its wrapped intent carries the note as text: the title,
        // the points as bullets, the actions unticked and then the transcript, separated by blank
        // lines.
        val shared = shadowOf(compose.activity).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(
            "Rapat tim\n\n• Laporan dikirim Jumat.\n\n☐ Budi kirim laporan\n\nBudi akan kirim laporan hari Jumat.",
            shared.getStringExtra(Intent.EXTRA_TEXT),
        )
        compose.onNodeWithContentDescription("Menu").performClick()
        compose.onNodeWithText("Hapus").performClick()
        compose.onNodeWithText("Belum ada catatan", substring = true).assertExists()
        assertEquals(emptyList<ScribeNote>(), ScribeStore(app).load())
    }

    @Test
    fun anImportedWavIsDecodedAndItsLongTranscriptSummarisedInParts() {
        // The transcript is 180 repeats of a 35-character sentence, about 6,300 characters, so the
        // summary is asked in two parts; the two parts' points are then summarised once more by
        // the last rule.
        val vm = ready(
            """
            <audio> => ${"Gamelan-lahir-di-istana-Jawa-kuno. ".repeat(180)}
            Ini bagian 1 dari 2 => - Gamelan lahir di istana.
            Ini bagian 2 dari 2 => - Gamelan kini mendunia.
            Gamelan kini mendunia => JUDUL: Kuliah gamelan\nRINGKASAN:\n- Dari istana ke dunia.\nTINDAKAN:\n- (tidak ada)
            """.trimIndent(),
        )
        // A 2-second WAV of 88,200 samples at 44,100 Hz, which matches the durationSec of 2
        // checked below.
        val wav = File(app.cacheDir, "kuliah.wav").apply { writeBytes(Media.wav(tone(2 * 44_100, 44_100), 44_100)) }
        serveWav(app, Uri.fromFile(wav))
        vm.importAudio(Uri.fromFile(wav))
        val note = vm.state.await { it.screen == ScribeScreen.RESULT }.current!!
        assertEquals(listOf("Kuliah gamelan", "Dari istana ke dunia."), listOf(note.title) + note.points)
        // The whole transcript lands in one segment at 0 s, and the "(tidak ada)" action line
        // yields no actions.
        assertEquals(listOf(2, 0, 0), listOf(note.durationSec, note.actions.size, note.segments.single().startSec))
        assertTrue(note.transcript.length > 6_000)
    }

    @Test
    fun aSilentRecordingStopsItselfAtFifteenMinutesAndLeavesNoNote() {
        val vm = ready("<audio> => Tak terdengar.")
        vm.startRecording()
        // The watcher polls on the main looper's clock, so the clock runs while waiting.
        val s = vm.state.await { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500)); it.error.isNotEmpty() }
        // The recording stops itself at SCRIBE_MAX_SECONDS and, with no speech heard, returns to
        // HOME with an error and no note.
        assertEquals(listOf(ScribeScreen.HOME, SCRIBE_MAX_SECONDS, "Tidak terdengar ucapan di rekaman ini."), listOf(s.screen, s.recordedSec, s.error))
        assertEquals(emptyList<ScribeNote>(), s.notes)
    }
}
