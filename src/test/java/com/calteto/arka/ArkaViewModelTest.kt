/*
 * Drives the real ArkaViewModel end to end under Robolectric, with the system's speech,
 * recogniser, clock and audio shadowed. installModel writes rule text in which each line maps
 * matched words to a reply or a tool call. vm() builds a view-model, selects the Google voice,
 * fires its init listener by hand and waits for a ready, warm model. ask() then sends typed text
 * and polls until a new assistant message exists and the status is idle. History and store live in
 * filesDir/arka, so a second view-model made in one test reloads what the first saved. After each
 * test, clear() ends every view-model and drains the main looper.
 */
package com.calteto.arka

import android.app.Application
import android.content.ComponentName
import android.content.IntentFilter
import android.os.Bundle
import android.os.Looper
import android.provider.AlarmClock
import android.speech.RecognitionService
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.speech.tts.TextToSpeech
import androidx.lifecycle.ViewModelStore
import androidx.test.core.app.ApplicationProvider
import com.calteto.arka.launcher.DirectCommands
import com.calteto.arka.launcher.miniapps.reader.make
import loopback.HuggingFace
import loopback.Loopback
import supertonic.SupertonicVoice
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowSpeechRecognizer
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowTextToSpeech
import java.io.File
import java.time.Duration
import java.util.Locale

/** The assistant's jobs through the real [ArkaViewModel], the engine stand-in answering by its rules. */
@RunWith(RobolectricTestRunner::class)
class ArkaViewModelTest {
    /**
     * JUnit recreates this folder for each test. The download tests serve model and voice files
     * from it.
     */
    @get:Rule
    val store = TemporaryFolder()
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * Owns every view-model made here. Clearing it ends them as a finished screen would, which the
     * restart test relies on.
     */
    private val owner = ViewModelStore()

    /** A view-model speaking through the system TextToSpeech (the device reports it ready, in Indonesian). */
    private fun vm(rules: String? = null): ArkaViewModel {
        // The model is only installed when rules are given. With no rules, vm() stays in setup, as
        // the download test expects.
        rules?.let { installModel(app, it) }
        // id-ID is made an available language of the shadowed engine before the view-model creates
        // that engine.
        ShadowTextToSpeech.addLanguageAvailability(Locale.forLanguageTag("id-ID"))
        return owner.make<ArkaViewModel>().apply {
            // The Google engine is chosen first, so the last TextToSpeech instance is this
            // view-model's. Its listener then gets SUCCESS here.
            setTtsEngine(ArkaTtsEngine.GOOGLE)
            shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).onInitListener.onInit(TextToSpeech.SUCCESS)
            activate()
            // READY alone is not enough: the wait also requires warming to be false before the
            // first question.
            if (rules != null) until("the model") { uiState.value.phase == AppPhase.READY && !uiState.value.warming }
        }
    }

    /** Sends [text] and waits for the turn to end. */
    private fun ArkaViewModel.ask(text: String): ArkaUiState {
        // Counting the messages first keeps an older assistant message from ending the wait early.
        val before = uiState.value.messages.size
        sendTyped(text)
        until("the reply to $text") {
            // The status is already idle before the turn starts, so the wait also needs a new
            // assistant message.
            uiState.value.let { s -> s.status == ArkaStatus.IDLE && s.messages.drop(before).any { it.role == ArkaRole.ARKA } }
        }
        return uiState.value
    }

    /**
     * The text of the latest assistant message, whichever turn produced it.
     */
    private val ArkaUiState.reply get() = messages.last { it.role == ArkaRole.ARKA }.text

    @After
    fun clear() {
        owner.clear()
        // Runs the main-looper work posted while the view-models were being cleared.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun setupDownloadsTheModelFromHuggingFaceAndLoadsItOnTheCpuAfterTheGpuFails() {
        Loopback.install()
        HuggingFace.root = store.root
        // The catalog model gets its own id and a size of 3000000 bytes, matching the file written
        // below.
        val model = ModelCatalog.E2B.copy(id = "kecil", sizeBytes = 3_000_000)
        writeModel(File(store.root, "${model.repo}/${model.fileName}"), "halo => Halo!", model.sizeBytes)
        val vm = vm()
        assertEquals(AppPhase.SETUP, vm.uiState.value.phase)
        // The GPU is allowed here, so the "CPU" backend asserted below shows the load fell back to
        // the CPU.
        vm.setCpuOnly(false)
        vm.downloadModel(model)
        until("the download") { vm.uiState.value.phase == AppPhase.READY }
        // The downloaded file must have exactly the catalog's size.
        assertEquals(model.sizeBytes, ModelDownloader.file(app, model).length())
        assertEquals(model, vm.uiState.value.model)
        assertEquals("CPU", vm.uiState.value.metrics.backend)
        assertEquals("Halo!", vm.ask("halo").reply)
    }

    @Test
    fun aTypedMessageGetsASpokenStreamedReplyThatIsKeptAfterARestart() {
        val vm = vm("halo => Halo juga, senang bertemu. Aku ARKA, siap membantu.")
        assertEquals("Halo juga, senang bertemu. Aku ARKA, siap membantu.", vm.ask("halo").reply)
        val spoken = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).spokenTextList
        // Speech goes out sentence by sentence as the reply streams: two sentences give two
        // utterances.
        assertEquals(listOf("Halo juga, senang bertemu.", "Aku ARKA, siap membantu."), spoken)
        assertTrue(File(app.filesDir, "arka/history.json").isFile)
        // The view-model is ended, and one built without rules must restore both messages from
        // history.json.
        owner.clear()
        assertEquals(listOf("halo", "Halo juga, senang bertemu. Aku ARKA, siap membantu."), vm().uiState.value.messages.map { it.text })
    }

    @Test
    fun commandsPodcastModeAndTheRouterComeBeforeTheModelAndClearingEmptiesTheHistory() {
        // A "mode podcast" rule exists, yet the expected reply is not "model", so the mode command
        // is handled before the model.
        val vm = vm("tidak ada tugas => Belum ada to-do.\nmode podcast => model")
        // Direct commands are tried before the model. DirectCommands turns the timer request into
        // an intent.
        vm.directHandler = { DirectCommands.handle(app, it) }
        val timer = vm.ask("tolong pasang timer 10 menit ya")
        // A direct command leaves two messages: a tool chip and the confirmation line.
        assertEquals(listOf("set_timer ✓ 10 menit", "Oke, timer 10 menit dipasang."), timer.messages.takeLast(2).map { it.text })
        val started = shadowOf(app).nextStartedActivity
        assertEquals(AlarmClock.ACTION_SET_TIMER, started.action)
        // 10 minutes is sent as 600 seconds in the length extra.
        assertEquals(600, started.getIntExtra(AlarmClock.EXTRA_LENGTH, 0))
        assertEquals("Oke, mode podcast nyala. Mau ngobrolin apa nih?", vm.ask("nyalakan mode podcast").reply)
        assertTrue(vm.uiState.value.podcast)
        assertEquals("Belum ada to-do.", vm.ask("apa saja to-do saya?").reply)
        vm.clearHistory()
        assertEquals(emptyList<ArkaMessage>(), vm.uiState.value.messages)
        assertEquals("Riwayat percakapan dihapus", vm.uiState.value.notice)
    }

    @Test
    fun stopEndsTheTurnWithThePartOfTheReplyAlreadyShown() {
        // A 400-word reply is still streaming when stop is called.
        val vm = vm("cerita => " + List(400) { "kata$it" }.joinToString(" "))
        vm.sendTyped("cerita dong")
        until("the first words") { vm.uiState.value.messages.any { it.role == ArkaRole.ARKA } }
        vm.stop()
        // A chunk already under way may still land, so the shown text is read 100 ms later.
        val landed = System.currentTimeMillis() + 100
        until("the piece under way") { System.currentTimeMillis() > landed }
        val shown = vm.uiState.value.reply
        // Half a second more must change neither the text nor the idle status, which shows that
        // generation ended.
        val later = System.currentTimeMillis() + 500
        until("half a second") { System.currentTimeMillis() > later }
        assertEquals(ArkaStatus.IDLE, vm.uiState.value.status)
        assertEquals(shown, vm.uiState.value.reply)
        // Fewer than 400 words shows the reply was cut short.
        assertTrue(shown.split(' ').size < 400)
    }

    @Test
    fun aLongConversationIsSummarizedPastSeventyPercentOfTheContext() {
        val vm = vm("Ringkasan sebelumnya => Pengguna menyapa ARKA berkali-kali.")
        // A 4000-token window puts 70% at 2800 tokens. Four turns plus the rules must cross it and
        // start a summary.
        vm.loadModel(ModelCatalog.E2B.copy(maxTokens = 4000))
        until("the smaller window") { vm.uiState.value.let { it.contextMax == 4000 && it.phase == AppPhase.READY && !it.warming } }
        repeat(4) { vm.ask("halo $it") }
        // The summary is read through a fresh ArkaHistory, so it must be saved. The summarizing
        // flag must also be off.
        until("the summary") { ArkaHistory(app).summary.isNotEmpty() && !vm.uiState.value.summarizing }
        assertEquals("Pengguna menyapa ARKA berkali-kali.", ArkaHistory(app).summary)
    }

    @Test
    fun toolsTheModelCallsRunAndTheOnesThatNeedConfirmationWaitForYa() {
        // The rules keyed on "saved", "shown" and needs_confirmation answer after a tool ran or
        // asked for confirmation.
        val vm = vm(
            """
            ingat => tool remember {"fact": "Pengguna suka kopi"}
            "saved" => Oke, sudah kuingat.
            bangunkan => tool set_alarm {"hour": "6", "minute": "30", "label": "Bangun"}
            needs_confirmation => Pasang alarm 06.30? Jawab ya atau batal.
            bandingkan => tool show_widget {"kind": "choices", "title": "Pilih", "data": "ab"}
            pilihan => tool show_widget {"kind": "checklist", "title": "Daftar", "data": "xyz"}
            "shown" => Sudah tampil.
            """.trimIndent(),
        )
        val remembered = vm.ask("ingat ya aku suka kopi")
        assertEquals(listOf("Pengguna suka kopi"), remembered.facts.map { it.text })
        // The tool call leaves a TOOL message made of the tool's name, a check mark and the fact.
        assertEquals("remember ✓ Pengguna suka kopi", remembered.messages.first { it.role == ArkaRole.TOOL }.text)
        assertEquals("Oke, sudah kuingat.", remembered.reply)

        // set_alarm waits for confirmation: the action is pending, and no activity has started
        // yet.
        assertEquals("pasang alarm pukul 06.30 Bangun", vm.ask("bangunkan aku besok").pendingAction)
        assertNull(shadowOf(app).peekNextStartedActivity())
        // "ya" runs the pending alarm, whose hour extra is 6.
        assertEquals("Oke, sudah.", vm.ask("ya").reply)
        assertEquals(6, shadowOf(app).nextStartedActivity.getIntExtra(AlarmClock.EXTRA_HOUR, 0))
        vm.ask("bangunkan aku besok")
        // Cancelling drops the pending action and answers with a fixed line.
        vm.cancelPending()
        assertEquals("Baik, dibatalkan.", vm.uiState.value.reply)
        assertNull(vm.uiState.value.pendingAction)
        vm.ask("bangunkan aku besok")
        // After 11 minutes, "ya" no longer confirms. The reply is not the confirmation line,
        // nothing stays pending and no alarm starts.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(11))
        assertTrue(vm.ask("ya").reply.endsWith("] ya"))
        assertNull(vm.uiState.value.pendingAction)
        assertNull(shadowOf(app).peekNextStartedActivity())

        // The checklist comes first, then the choices, yet the list reads choices then checklist:
        // the newest widget is listed first.
        vm.ask("pilihan")
        val list = vm.ask("bandingkan").widgets
        assertEquals(listOf(ArkaWidget.Choices::class, ArkaWidget.Checklist::class), list.map { it::class })
        // Toggling item 2 puts it into the checklist's done set.
        vm.toggleChecklistItem(list[1].id, 2)
        assertEquals(setOf(2), (vm.uiState.value.widgets[1] as ArkaWidget.Checklist).done)
        // Picking "b" marks the choice and sends "b" as a user message, which starts a new turn to
        // wait for.
        vm.pickChoice(list[0].id, "b")
        until("the picked answer") { vm.uiState.value.messages.last().role == ArkaRole.ARKA && vm.uiState.value.status == ArkaStatus.IDLE }
        assertEquals("b", (vm.uiState.value.widgets[0] as ArkaWidget.Choices).picked)
        assertEquals("b", vm.uiState.value.messages.last { it.role == ArkaRole.USER }.text)
        // Closing removes one widget by id, and clearing removes the rest.
        vm.closeWidget(list[0].id)
        assertEquals(1, vm.uiState.value.widgets.size)
        vm.clearWidgets()
        assertEquals(emptyList<ArkaWidget>(), vm.uiState.value.widgets)
    }

    /**
     * The shadow of the recogniser the view-model created most recently. Each step below goes to
     * the current one.
     */
    private fun recognizer() = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())

    /**
     * A results bundle holding one candidate, as the recogniser delivers it.
     */
    private fun results(text: String) = Bundle().apply {
        putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(text))
    }

    @Test
    fun handsFreeListensInIndonesianWaitsForTheWakeWordAndStopsAfterFiveErrors() {
        // Registering a recognition service makes speech recognition available, so hands-free can
        // start listening.
        val service = ComponentName("com.google.android.tts", "Recognizer")
        shadowOf(app.packageManager).addServiceIfNotPresent(service)
        shadowOf(app.packageManager).addIntentFilterForService(service, IntentFilter(RecognitionService.SERVICE_INTERFACE))
        val vm = vm("halo => Halo, aku dengar.")
        vm.toggleHandsFree()
        until("the recognizer") { ShadowSpeechRecognizer.getLatestSpeechRecognizer() != null }
        assertEquals("id-ID", recognizer().lastRecognizerIntent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE))
        recognizer().triggerOnReadyForSpeech(Bundle())
        // An RMS value of 4 must show as a mic level of 0.5.
        recognizer().triggerOnRmsChanged(4f)
        recognizer().triggerOnPartialResults(results("ha"))
        assertEquals(ArkaStatus.LISTENING, vm.uiState.value.status)
        assertEquals(0.5f, vm.uiState.value.micLevel)
        assertEquals("ha", vm.uiState.value.partial)
        recognizer().triggerOnResults(results("halo"))
        // Two messages are expected: the heard "halo" and the reply to it.
        until("the spoken reply") { vm.uiState.value.messages.size == 2 && vm.uiState.value.status != ArkaStatus.THINKING }
        assertEquals("Halo, aku dengar.", vm.uiState.value.reply)

        // With the wake word on, "halo" alone is dropped (still two messages). "hei arka" alone is
        // answered aloud with "Ya? Silakan."
        vm.setWakeWord(true)
        until("listening again") { vm.uiState.value.status == ArkaStatus.IDLE }
        recognizer().triggerOnResults(results("halo"))
        assertEquals(2, vm.uiState.value.messages.size)
        recognizer().triggerOnResults(results("hei arka"))
        until("the answer") { vm.uiState.value.status == ArkaStatus.IDLE }
        assertEquals("Ya? Silakan.", shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).lastSpokenText)

        // Each error waits until hands-free is listening and nothing is being spoken. After the
        // fifth client error, hands-free ends with the "Mic sibuk" notice.
        repeat(5) {
            until("listening") { vm.uiState.value.handsFree && vm.uiState.value.status != ArkaStatus.SPEAKING }
            recognizer().triggerOnError(SpeechRecognizer.ERROR_CLIENT)
        }
        assertFalse(vm.uiState.value.handsFree)
        assertEquals("Mic sibuk", vm.uiState.value.notice)
    }

    @Test
    fun theSupertonicVoiceDownloadsLoadsAndSpeaksTheReply() {
        Loopback.install()
        HuggingFace.root = store.root
        // Voice files are placed under the served root, so selecting Supertonic downloads them
        // from there.
        SupertonicVoice.write(File(store.root, "Supertone/supertonic-3"))
        var played = 0
        // Counts the bytes handed to the shadowed audio track: 4 per float sample.
        ShadowAudioTrack.addAudioDataListener { _, audio, _ -> played += audio.size }
        val vm = vm("halo => Halo, apa kabar?")
        vm.setTtsEngine(ArkaTtsEngine.SUPERTONIC)
        // The voice download and load get a longer wait limit than the default.
        until("the voice", 60) { vm.uiState.value.supertonicStatus == SupertonicStatus.Ready }
        vm.ask("halo")
        // The speaker played 0.07 s a character of "<id>Halo, apa kabar?</id>" at speed 1.05 (44.1 kHz, 4 bytes a sample).
        assertEquals(25 * 0.07 / 1.05, played / 4 / 44_100.0, 0.001)

        // The loaded model is also used directly: the longer sentence must give more samples, and
        // some of them must be non-zero.
        val dir = SupertonicModel.dir(app)
        SupertonicTts.load(dir, 1).use { tts ->
            tts.loadStyle(File(dir, "voice_styles/F4.json")).use { style ->
                val (short, long) = listOf("Halo.", "Halo, apa kabar hari ini?").map { tts.synthesize(it, "id", style, 5, 1f) }
                assertTrue(short.size < long.size)
                assertTrue(long.any { it != 0f })
            }
        }
    }
}
