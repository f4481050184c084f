/*
 * Runs the offline translator mini-app under Robolectric with a scripted model and a fake
 * microphone. The tests cover spoken and typed turns, copy, the full-screen card, language choice,
 * auto-speak and clearing, then a silent and a cancelled recording. The two screen tests start
 * through `open()`, which installs the script, switches the microphone to speech and waits for the
 * ready badge. The third test drives TranslatorViewModel directly from `store`.
 */
package com.calteto.arka.launcher.miniapps.translator

import android.app.Application
import android.content.ClipboardManager
import android.content.Context
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelStore
import androidx.test.core.app.ApplicationProvider
import com.calteto.arka.installModel
import com.calteto.arka.launcher.miniapps.ModelPhase
import com.calteto.arka.launcher.miniapps.reader.await
import com.calteto.arka.launcher.miniapps.reader.forgetViewModelFactory
import com.calteto.arka.launcher.miniapps.reader.make
import com.calteto.arka.launcher.ui.HomeTheme
import com.calteto.arka.speakingMic
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TranslatorTest {
    @get:Rule
    val compose = createAndroidComposeRule<ComponentActivity>()
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * Preferences file where the screen keeps the chosen language ("lang") and the auto-speak
     * switch ("auto_speak"). The tests read it back to check what a tap stored.
     */
    private val prefs = app.getSharedPreferences("juru_bahasa", Context.MODE_PRIVATE)
    private val store = ViewModelStore()
    /**
     * Note shown when auto-speak has no Supertonic voice to use. In these tests its appearance
     * marks the end of a spoken turn.
     */
    private val noVoice = "Suara Supertonic belum terpasang. Pasang lewat pengaturan ARKA."

    @Before
    fun forget() = forgetViewModelFactory()

    @After
    fun clear() = store.clear()

    /**
     * Counts matching nodes rather than asserting one, so `waitUntil` can poll for an exact
     * number.
     */
    private fun count(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().size

    private fun open() {
        // Two scripted replies: one for audio input in ASLI/TERJEMAHAN form, and one for prompts
        // asking to translate typed text.
        installModel(
            app,
            """
            <audio> => ASLI: Di mana stasiun?\nTERJEMAHAN: Where is the station?
            Terjemahkan teks berikut => TERJEMAHAN: Good morning
            """.trimIndent(),
        )
        speakingMic()
        compose.setContent { HomeTheme { TranslatorScreen(onBack = {}) } }
        // The "offline, no internet" badge appears only once the model is usable, and the tests
        // wait for it before tapping anything.
        compose.waitUntil(20_000) { count("Offline · tanpa internet") == 1 }
    }

    /**
     * Taps a side's record button and lets 1.2 s of real time pass so the microphone yields audio.
     * It then taps "Selesai" to stop and submit the turn.
     */
    private fun speak(side: String) {
        compose.onNodeWithText(side).performClick()
        Thread.sleep(1_200)
        compose.onNodeWithText("Selesai", substring = true).performClick()
    }

    @Test
    fun aSpokenTurnIsTranslatedSpokenCopiedAndFlippedAndTheOtherSideAnswers() {
        open()
        speak("Saya")
        // Auto-speak reads it out; with no Supertonic voice on this device the note says so.
        compose.waitUntil(20_000) { count(noVoice) == 1 }
        // The reply is split into the original and the translation, and both are shown.
        compose.onNodeWithText("Di mana stasiun?").assertExists()
        compose.onNodeWithText("Where is the station?").assertExists()
        compose.onNodeWithContentDescription("Salin").performClick()
        // Copy puts exactly the translation, without its label, on the clipboard.
        assertEquals("Where is the station?", app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text)
        compose.onNodeWithContentDescription("Tampilkan besar").performClick()
        // My own turn opens turned to the person opposite.
        compose.onNodeWithContentDescription("Putar balik").performClick()
        // After the flip the card offers a 180° rotation control.
        compose.onNodeWithContentDescription("Putar 180°").assertExists()
        compose.onNodeWithContentDescription("Tutup").performClick()

        speak("Lawan")
        // The opposite side's turn is labelled LAWAN and runs EN to ID, the reverse of the user's
        // own turn.
        compose.waitUntil(20_000) { count("LAWAN · EN → ID") == 1 }
    }

    @Test
    fun aTypedTurnGoesTheChosenWayInTheChosenLanguageAndTheBoardClears() {
        open()
        compose.onNodeWithContentDescription("Pilih bahasa").performClick()
        compose.onNodeWithText("Jepang").performClick()
        // Picking Japanese is stored at once as "JA".
        assertEquals("JA", prefs.getString("lang", null))
        compose.onNodeWithContentDescription("Ketik").performClick()
        // Tapping the direction chip moves the typed turn to the other side, which is why the
        // result shows as LAWAN · JA → ID.
        compose.onNodeWithText("ID → JA").performClick()
        compose.onNode(hasSetTextAction()).performTextInput("Ohayou")
        compose.onNodeWithContentDescription("Terjemahkan").performClick()
        // The typed text is sent with the "Terjemahkan teks berikut" prompt, so the scripted reply
        // "Good morning" comes back.
        compose.waitUntil(20_000) { count("Good morning") == 1 }
        compose.onNodeWithText("LAWAN · JA → ID").assertExists()
        compose.onNodeWithText("Ohayou").assertExists()

        compose.onNodeWithContentDescription("Bacakan otomatis: nyala").performClick()
        // Turning auto-speak off is persisted as false.
        assertEquals(false, prefs.getBoolean("auto_speak", true))
        compose.onNodeWithContentDescription("Bersihkan percakapan").performClick()
        // An emptied board shows the "how to use" help again in place of the turns.
        compose.onNodeWithText("CARA PAKAI").assertExists()
        assertEquals(0, count("Good morning"))
    }

    @Test
    fun aSilentTurnStopsAtThirtySecondsAndACancelledTurnLeavesTheBoardFree() {
        installModel(app, "<audio> => ASLI: Halo\nTERJEMAHAN: Hello")
        val vm = store.make<TranslatorViewModel>()
        vm.state.await { it.phase == ModelPhase.READY }
        // The silent microphone fills 30 s at once; the watcher, on the main looper's clock, ends the turn.
        vm.toggleRecording(Side.ME)
        // Each poll advances the main looper by 300 ms so the watcher posted there can run. The
        // loop stops once a note is set.
        var s = vm.state.await { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300)); it.note.isNotEmpty() }
        // The turn stops at exactly 30 recorded seconds with the "no voice heard" note.
        assertEquals(listOf(30, "Tidak terdengar suara. Tekan tombol, bicara, lalu tekan lagi."), listOf(s.recordedSec, s.note))

        speakingMic()
        vm.toggleRecording(Side.THEM)
        Thread.sleep(1_200)
        // The second toggle on the same side stops recording, and `cancel()` right after must drop
        // the pending translation.
        vm.toggleRecording(Side.THEM)
        vm.cancel()
        Thread.sleep(1_000)
        s = vm.state.await { it.working == null }
        // After the cancel nothing is recording and no turn was added, so the board is free for
        // the next turn.
        assertEquals(listOf(null, emptyList<Turn>()), listOf(s.recording, s.turns))
    }
}
