/*
 * Tests that other screens reach AiActivity through AiIntents with a new-task flag, and that the
 * activity loads an installed model whose `fragment => reply` rules answer any prompt containing
 * the fragment. Each test installs a model, launches the activity from the intent it was given,
 * and waits for text on screen. Recreations check that messages stay in the view model and that a
 * handled question or share is not acted on again. The settings test drives the panel, then reads
 * ArkaSettings and ArkaStore directly.
 */
package com.calteto.arka.launcher

import android.Manifest
import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.speech.RecognitionService
import android.speech.SpeechRecognizer
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.calteto.arka.ArkaSettings
import com.calteto.arka.ArkaStore
import com.calteto.arka.ArkaTtsEngine
import com.calteto.arka.ArkaViewModel
import com.calteto.arka.installModel
import com.calteto.arka.launcher.miniapps.reader.forgetViewModelFactory
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSpeechRecognizer

/** ARKA's screen, opened as the other screens open it ([AiIntents]), with the engine stand-in's rules as its model. */
@RunWith(RobolectricTestRunner::class)
class AiActivityTest {
    /**
     * An empty rule, because ActivityScenario launches the activity and the rule only finds the
     * Compose content already on screen.
     */
    @get:Rule
    val compose = createEmptyComposeRule()
    private val app: Application = ApplicationProvider.getApplicationContext()

    @Before
    fun freshViewModelFactory() = forgetViewModelFactory()

    /**
     * Runs the launcher call, then takes the intent Robolectric recorded instead of starting it,
     * so the test can launch it itself. FLAG_ACTIVITY_NEW_TASK is required when starting an
     * activity from the application context.
     */
    private fun started(open: () -> Unit): Intent {
        open()
        return shadowOf(app).nextStartedActivity.also {
            assertEquals(AiActivity::class.java.name, it.component?.className)
            assertTrue(it.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        }
    }

    /**
     * Matches by substring and waits up to 20 seconds, since the model loads and answers off the
     * main thread; on timeout waitUntil throws.
     */
    private fun shows(text: String) = compose.waitUntil(20_000) {
        compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun aQuestionFromAnotherScreenOpensArkaWhichLoadsItsModelAndAnswers() {
        installModel(app, "halo => Halo! Aku ARKA.")
        ActivityScenario.launch<AiActivity>(started { AiIntents.ask(app, "halo arka") }).use {
            shows("Halo! Aku ARKA.")
            // installModel defaults to ModelCatalog.E2B, which is the model this label names.
            compose.onNodeWithText("Offline · Gemma 4 E2B").assertExists()
            // A rotation recreates the screen around the same view model, which does not get the question again.
            it.recreate()
            it.onActivity { a ->
                val messages = ViewModelProvider(a)[ArkaViewModel::class.java].uiState.value.messages
                assertEquals(listOf("halo arka", "Halo! Aku ARKA."), messages.map { m -> m.text })
            }
        }
    }

    @Test
    fun sharedTextShowsItsActionsAndAnActionSendsItWithTheActionsInstruction() {
        // The rule's fragment must appear in the prompt that the "Ringkas" action builds around
        // the shared text.
        installModel(app, "Ringkas teks berikut => Rapat hari Senin pukul 10.")
        ActivityScenario.launch<AiActivity>(started { AiIntents.share(app, "Rapat Senin jam 10 di kantor") }).use {
            shows("Bagikan ke ARKA")
            // This first recreate checks that the share panel survives a rotation before any
            // action has been chosen.
            it.recreate()
            compose.onNodeWithText("Ringkas").performClick()
            shows("Rapat hari Senin pukul 10.")
            it.recreate()
            compose.onNodeWithText("Bagikan ke ARKA").assertDoesNotExist()
        }
    }

    @Test
    fun aVoiceNoteIsHeardWithTheNoteInstructionWhileAPlainOpenJustListens() {
        // Only the note mode's instruction contains this fragment, so only the first launch gets
        // the canned reply.
        installModel(app, "Ini catatan suara => Sudah kujadikan to-do.")
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // Granting the permission and registering a RecognitionService lets the activity create a
        // speech recognizer.
        val service = ComponentName("com.google.android.tts", "Recognizer")
        shadowOf(app.packageManager).addServiceIfNotPresent(service)
        shadowOf(app.packageManager).addIntentFilterForService(service, IntentFilter(RecognitionService.SERVICE_INTERFACE))
        // Delivers a one-item result list to the recognizer the activity created most recently.
        fun say(text: String) = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(
            Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(text)) },
        )
        val note = Intent(app, AiActivity::class.java).putExtra("arka.mode", "note")
        ActivityScenario.launch<AiActivity>(note).use {
            shows("SIAP MENDENGAR")
            say("beli susu besok")
            shows("Sudah kujadikan to-do.")
        }
        ActivityScenario.launch<AiActivity>(started { AiIntents.listen(app) }).use {
            shows("SIAP MENDENGAR")
            say("beli roti")
            // No rule matches "beli roti", so the test only looks for the heard text after a "]".
            shows("] beli roti")
        }
    }

    @Test
    fun settingsReachTheAssistantsSetters() {
        installModel(app, "halo => Halo!")
        // Seeds one fact and one to-do so that "Lupakan" and "Belum" each have an item to act on.
        ArkaStore(app).apply { remember("Pengguna suka kopi", "umum"); addTodo("beli galon", "") }
        ActivityScenario.launch<AiActivity>(Intent(app, AiActivity::class.java).putExtra("arka.query", "halo")).use {
            shows("Halo!")
            compose.onNodeWithText("ATUR").performClick()
            shows("Pengaturan ARKA")
            // The panel scrolls, so every control is scrolled into view before it is clicked.
            compose.onNodeWithText("Mode podcast").performScrollTo().performClick()
            compose.onNodeWithText("Google TTS").performScrollTo().performClick()
            compose.onNodeWithText("Lupakan").performScrollTo().performClick()
            compose.onNodeWithText("Belum").performScrollTo().performClick()
            compose.waitForIdle()
            val settings = ArkaSettings(app)
            assertTrue(settings.podcast)
            assertEquals(ArkaTtsEngine.GOOGLE, settings.ttsEngine)
            assertEquals(emptyList<Any>(), ArkaStore(app).facts())
            assertTrue(ArkaStore(app).todos().single().done)
            compose.onNodeWithText("Hapus").performScrollTo().performClick()
            compose.waitForIdle()
            assertEquals(emptyList<Any>(), ArkaStore(app).todos())
            compose.onNodeWithText("Hapus riwayat percakapan").performScrollTo().performClick()
            compose.onNodeWithText("Hapus riwayat?").assertExists()
            // onNodeWithText matches whole text, so once the to-do is gone, only the dialog's
            // confirm button matches "Hapus".
            compose.onNodeWithText("Hapus").performClick()
            shows("Selamat")
            compose.onNodeWithText("ATUR").performClick()
            compose.onNodeWithText("Ganti model").performClick()
            shows("Pasang otak ARKA")
        }
    }
}
