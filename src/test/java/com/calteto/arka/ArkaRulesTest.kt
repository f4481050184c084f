/*
 * Checks the assistant's rules one at a time under Robolectric. It covers the calculator's exact
 * results with Indonesian number formats, the router's narrow matches, and the text decisions for
 * wake words, yes/no, modes and speech. It also checks the store and history as they persist under
 * filesDir/arka, direct device commands through the intents they start, and a resumed download
 * served from a temporary folder. A second store or history made in the same test only sees what
 * the first one wrote to disk.
 */
package com.calteto.arka

import android.app.Application
import android.provider.AlarmClock
import androidx.test.core.app.ApplicationProvider
import com.calteto.arka.launcher.DirectCommands
import kotlinx.coroutines.runBlocking
import loopback.HuggingFace
import loopback.Loopback
import org.junit.Assert.assertArrayEquals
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
import java.io.File
import kotlin.random.Random

/** The rules the assistant's jobs rest on: calculator, router, text, stores, direct commands, downloads. */
@RunWith(RobolectricTestRunner::class)
class ArkaRulesTest {
    /**
     * JUnit creates this folder before each test and deletes it afterwards. The download test
     * serves model files from it.
     */
    @get:Rule
    val store = TemporaryFolder()
    private val app: Application = ApplicationProvider.getApplicationContext()

    /**
     * Evaluates and then formats, so every calculator check compares text. For example, 7//2 must
     * come out as "3", a floored quotient, not a fraction.
     */
    private fun calc(e: String) = ArkaCalc.format(ArkaCalc.evaluate(e))

    @Test
    fun theCalculatorIsExactAndReadsIndonesianNumbers() {
        assertEquals("391", calc("17*23"))
        assertEquals("30000", calc("(250000*12)/100"))
        assertEquals("1024", calc("2**10"))
        assertEquals("3", calc("7//2"))
        // A comma is the decimal mark and dots group thousands. So 0,1 + 0,2 must print exactly
        // "0.3", and 1.500.000 must read as 1500000.
        assertEquals("0.3", calc("0,1 + 0,2"))
        assertEquals("1500000", calc("1.500.000"))
        // The percent sign scales by 1/100: 0.15 × 250000 = 37500.
        assertEquals("37500", calc("15% * 250000"))
        // Two numbers with no operator between them must fail rather than be joined into 23.
        assertTrue(runCatching { ArkaCalc.evaluate("2 3") }.isFailure)
    }

    @Test
    fun theRouterTakesOnlyListingRequestsAndArithmetic() {
        // A listing question with no status word gets status "belum". An add request below gets
        // null, so it is left to the model.
        assertEquals(ArkaIntent.Route("list_tasks", mapOf("status" to "belum")), ArkaIntent.route("Apa saja to-do saya?"))
        assertEquals("selesai", ArkaIntent.route("tugas apa yang sudah selesai")?.args?.get("status"))
        assertEquals("belum", ArkaIntent.route("tugas apa yang belum selesai")?.args?.get("status"))
        assertNull(ArkaIntent.route("tambahkan to-do beli galon"))
        // "250 ribu" must reach the expression as 250000, so the routed calculation also formats
        // to 37500.
        val percent = ArkaIntent.route("Hitung 15% dari 250 ribu")!!
        assertEquals("calculate", percent.tool)
        assertEquals("37500", calc(percent.args.getValue("expression")))
        assertNull(ArkaIntent.route("berapa umurmu?"))
    }

    @Test
    fun textRulesForWakeWordSentencesAnswersModesAndSpeech() {
        // The wake word is matched even in the spelling "Arkha". It is cut away with its comma,
        // and the rest is sent capitalised.
        assertEquals(ArkaText.WakeDecision(ArkaText.WakeAction.SEND, "Berapa total Q3?"),
            ArkaText.decideWake("Hei, Arkha, berapa total Q3?", true, 0, 0))
        assertEquals(ArkaText.WakeAction.ACK, ArkaText.decideWake("halo arka", true, 0, 0).action)
        // Without a wake word, the last two arguments decide: 10 and 10 ignore the text, while 9
        // and 10 send it.
        assertEquals(ArkaText.WakeAction.IGNORE, ArkaText.decideWake("berapa total", true, 10, 10).action)
        assertEquals(ArkaText.WakeAction.SEND, ArkaText.decideWake("berapa total", true, 9, 10).action)
        // Only finished sentences are taken. The unfinished rest comes back with its leading
        // space, ready to be joined to the next chunk.
        assertEquals(listOf("Halo semuanya.") to " Ini ringkasan", ArkaText.takeSentences("Halo semuanya. Ini ringkasan"))
        assertTrue(ArkaText.isYes("iya boleh"))
        assertTrue(ArkaText.isYes("gas"))
        // "gas" counts as yes and must not count as no as well.
        assertFalse(ArkaText.isNo("gas"))
        assertTrue(ArkaText.isNo("nggak jadi deh"))
        assertEquals("podcast", ArkaText.modeCommand("nyalakan mode podcast dong"))
        assertEquals("normal", ArkaText.modeCommand("stop pakai mode podcast"))
        // A question about the mode is not a command to switch it.
        assertNull(ArkaText.modeCommand("apa itu mode podcast?"))
        // After "pukul", 14.30 is read as a time. 1.250,750 is read as a grouped number with its
        // decimals digit by digit, and the trailing zero is kept.
        assertEquals("pukul empat belas lewat tiga puluh menit", ArkaText.speechify("pukul 14.30"))
        assertEquals("seribu dua ratus lima puluh koma tujuh lima nol", ArkaText.speechify("1.250,750"))
        // A calculation gets a filler line while the answer is worked out. A casual story request
        // gets none.
        assertEquals("Sebentar, saya hitung dulu.", ArkaText.filler("berapa 2 kali 3", casual = false, cold = false))
        assertNull(ArkaText.filler("cerita dong", casual = true, cold = false))
    }

    @Test
    fun theStoreFindsItemsByNumberIdOrTextAndKeepsThemOnDisk() {
        val s = ArkaStore(app)
        s.remember("Nama pengguna adalah Budi", "")
        // A repeat of the first fact differing only in case must not add a second fact (the recall
        // below finds one). It reports category "umum", not "x".
        assertEquals("umum", s.remember("nama pengguna adalah budi", "x").category)
        s.addTodo("beli galon", "")
        val report = s.addTodo("kirim laporan", "Jumat")
        assertEquals("kirim laporan", s.setTodoDone("2", true)?.text)
        assertEquals("beli galon", s.findTodo("galon")?.text)
        assertEquals(report.id, s.findTodo(report.id)?.id)
        val again = ArkaStore(app)
        assertEquals(listOf(false, true), again.todos().map { it.done })
        assertEquals(1, again.recall("siapa namaku budi").size)
        // "1" is the fact's position. After forgetting it, a fresh store finds nothing.
        assertEquals("Nama pengguna adalah Budi", again.forget("1")?.text)
        assertNull(ArkaStore(app).findFact("budi"))
        // A file that fails to load part-way is kept as data.json.bad before the next save replaces it.
        val broken = """{"todos": [{"id": "a1", "text": "beli galon"}, 1, {"id": "a2", "text": "kirim laporan"}]}"""
        File(app.filesDir, "arka/data.json").writeText(broken)
        // Saving after such a load must first copy the unreadable text aside, byte for byte.
        ArkaStore(app).addTodo("bayar listrik", "")
        assertEquals(broken, File(app.filesDir, "arka/data.json.bad").readText())
    }

    @Test
    fun theHistoryKeepsTheLastThreeHundredAndReplaysOnlyWhatFollowsTheSummary() {
        val h = ArkaHistory(app)
        // Ids run from 0 to 304, alternating user and assistant. Only the last 300 (ids 5 to 304)
        // are kept.
        h.setMessages(List(305) { ArkaMessage(it.toLong(), if (it % 2 == 0) ArkaRole.USER else ArkaRole.ARKA, "pesan $it") })
        // Widget id 400 is above every message id, so the next id must be 401, not 305.
        h.setWidgets(listOf(ArkaWidget.Choices(400, "Pilih", listOf("a", "b"), "b")))
        // The summary is trimmed and covers ids up to 299. Only ids 300 to 304 are replayed after
        // it.
        h.applySummary(" Ringkas. ", 299)
        val back = ArkaHistory(app)
        assertEquals(300, back.messages.size)
        assertEquals("Ringkas.", back.summary)
        assertEquals((300L..304L).toList(), back.replayable().map { it.id })
        assertEquals(401L, back.nextId)
        assertEquals("b", (back.widgets.single() as ArkaWidget.Choices).picked)
        // Clearing empties the saved history but leaves history.backup.json behind.
        back.clear()
        assertEquals(0, ArkaHistory(app).messages.size)
        assertTrue(File(app.filesDir, "arka/history.backup.json").isFile)
    }

    @Test
    fun directCommandsSetAlarmsTimersAndSettingsWithoutTheModel() {
        // The filler words "tolong", "bisa" and "ya" are stripped before a command is matched.
        assertEquals("buka senter", DirectCommands.normalize("tolong bisa buka senter ya"))
        // The evening word moves 7.05 to 19.05. Both the chip and the spoken line show the 24-hour
        // time.
        assertEquals(DirectResult("set_alarm ✓ pukul 19.05", "Oke, alarm pukul 19.05 dipasang."),
            DirectCommands.handle(app, "pasang alarm jam 7.05 malam"))
        assertEquals(19, shadowOf(app).nextStartedActivity.getIntExtra(AlarmClock.EXTRA_HOUR, 0))
        assertEquals("open_app ✓ Wi-Fi", DirectCommands.handle(app, "buka pengaturan wifi")?.chip)
        // Wi-Fi opens the system settings panel action.
        assertEquals("android.settings.panel.action.WIFI", shadowOf(app).nextStartedActivity.action)
        // Calls and free requests return null, so they go on to the model.
        assertNull(DirectCommands.handle(app, "telepon ibu"))
        assertNull(DirectCommands.handle(app, "ceritakan lelucon"))
        // From here, started activities must resolve to an app. None resolves for the timer, so
        // the result reports failure, with false as its third field.
        shadowOf(app).checkActivities(true)
        assertEquals(DirectResult("set_timer ✗ tidak ada aplikasi yang bisa", "Maaf, tidak ada aplikasi yang bisa melakukannya.", false),
            DirectCommands.handle(app, "timer 2 jam"))
    }

    @Test
    fun theModelDownloadResumesItsPartFileAndChecksTheExactSize() = runBlocking {
        Loopback.install()
        HuggingFace.root = store.root
        // The catalog model is shrunk to 200000 bytes so the exact-size check matches the served
        // file.
        val model = ModelCatalog.E2B.copy(sizeBytes = 200_000)
        val served = File(store.root, "${model.repo}/${model.fileName}").apply { parentFile!!.mkdirs() }
        val bytes = Random.nextBytes(200_000)
        served.writeBytes(bytes)
        val target = ModelDownloader.file(app, model).apply { parentFile!!.mkdirs() }
        val part = File(target.path + ".part")
        // 50000 bytes of ones sit in the part file. The result must keep them and fetch only bytes
        // 50000 to 199999, which shows a resume rather than a fresh start.
        part.writeBytes(ByteArray(50_000) { 1 })
        val progress = mutableListOf<Long>()
        // Every progress call must report the full 200000 as the total, not the 150000 still
        // missing.
        ModelDownloader.download(app, model) { done, total, _ -> progress += done; assertEquals(200_000L, total) }
        assertArrayEquals(ByteArray(50_000) { 1 } + bytes.copyOfRange(50_000, 200_000), target.readBytes())
        assertEquals(200_000L, progress.last())
        assertFalse(part.exists())
        assertTrue(ModelDownloader.isDownloaded(app, model))

        target.delete()
        // When the served file is 150000 bytes, the mismatch must fail with both sizes in the
        // message. No target file may be left, and the part file keeps what arrived.
        served.writeBytes(bytes.copyOf(150_000))
        val error = runCatching { ModelDownloader.download(app, model) { _, _, _ -> } }.exceptionOrNull()
        assertEquals("Ukuran file tidak cocok (150000 ≠ 200000)", error?.message)
        assertFalse(target.exists())
        assertEquals(150_000L, part.length())
    }
}
