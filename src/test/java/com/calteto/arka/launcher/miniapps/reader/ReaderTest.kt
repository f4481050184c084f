package com.calteto.arka.launcher.miniapps.reader

import android.app.Application
import android.os.Looper
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.test.core.app.ApplicationProvider
import com.calteto.arka.installModel
import kotlinx.coroutines.flow.StateFlow
import loopback.Loopback
import loopback.WebPages
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.nio.file.Files

/** The view-model of a mini-app, made as its screen makes it; [ViewModelStore.clear] ends it. */
internal inline fun <reified T : ViewModel> ViewModelStore.make(): T = ViewModelProvider.create(
    this, ViewModelProvider.AndroidViewModelFactory(ApplicationProvider.getApplicationContext<Application>()),
)[T::class]

/**
 * Forgets the application that AndroidViewModelFactory keeps from the first test of the JVM: an activity's viewModel()
 * would otherwise make its view-models with that earlier test's application (and its files).
 */
internal fun forgetViewModelFactory() = ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
    .run { isAccessible = true; set(null, null) }

/** Idles the main looper until [ok] holds for the flow's value (or fails after 20 s). */
internal fun <T> StateFlow<T>.await(ok: (T) -> Boolean): T {
    val until = System.currentTimeMillis() + 20_000
    while (!ok(value)) {
        assertTrue("still $value", System.currentTimeMillis() < until)
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
    return value
}

/** The model's replies to the reader's prompts. */
internal val READER_RULES = """
    Ini bagian 1 dari 2 => - Gamelan lahir di istana Jawa.
    Ini bagian 2 dari 2 => - Gamelan kini dimainkan di banyak negara.
    kini dimainkan di banyak negara => RINGKASAN:\n- Satu\n- Dua\n- Tiga\n- Empat\n- Lima\n- Enam\nISTILAH:\n- Gamelan: ansambel musik Jawa
    Pertanyaan: Apa inti utamanya? => Intinya gamelan mendunia.
    dibuat oleh empu => RINGKASAN:\n- Keris adalah senjata pusaka.\n- Bilahnya berlekuk.
""".trimIndent()

@RunWith(RobolectricTestRunner::class)
class ReaderTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val store = ViewModelStore()

    @Before
    @After
    fun clear() {
        store.clear()
        forgetViewModelFactory()
    }

    private fun ready(): ReaderViewModel {
        installModel(app, READER_RULES)
        return store.make<ReaderViewModel>().also { vm -> vm.state.await { it.phase == ReaderPhase.READY } }
    }

    @Test
    fun aSharedLongTextIsSummarisedInPartsSavedAskedAboutAndReopened() {
        val text = "Gamelan adalah musik Jawa. " + (1..2).joinToString("\n\n") { "Paragraf $it. " + "Bunyinya berlapis. ".repeat(140) }
        var vm = ready()
        vm.receiveShared(text)
        var s = vm.state.await { it.screen == ReaderScreen.RESULT }
        val reading = s.current!!
        assertEquals("Gamelan adalah musik Jawa.", reading.title)
        assertEquals(listOf("Satu", "Dua", "Tiga", "Empat", "Lima"), reading.points)
        assertEquals(listOf("Gamelan" to "ansambel musik Jawa"), reading.terms)
        assertEquals(listOf(reading.id), ReadingStore(app).load().map { it.id })

        vm.ask("Apa inti utamanya?")
        s = vm.state.await { it.current!!.qa.isNotEmpty() }
        assertEquals(listOf(QA("Apa inti utamanya?", "Intinya gamelan mendunia.")), s.current!!.qa)
        vm.resummarize(SummaryLength.SHORT)
        s = vm.state.await { it.screen == ReaderScreen.RESULT && it.current!!.points.size == 3 }
        vm.toggleSpeak()
        assertTrue(vm.state.value.message.startsWith("Suara Supertonic belum terpasang"))

        store.clear()
        vm = store.make()
        assertEquals(listOf(s.current), vm.state.value.readings)
        vm.open(reading.id)
        assertEquals(1, vm.state.value.current!!.qa.size)
        vm.delete(reading.id)
        assertEquals(ReaderScreen.HOME, vm.state.value.screen)
        assertEquals(emptyList<Reading>(), ReadingStore(app).load())
    }

    @Test
    fun aLinkedPageIsFetchedExtractedAndSummarised() {
        Loopback.install()
        WebPages.dir = Files.createTempDirectory("web").toFile()
        File(WebPages.dir, "example.com/keris.html").apply { parentFile!!.mkdirs() }.writeText(
            """<html><head><meta charset="windows-1252"><title>Keris | Budaya</title><script>var iklan = 1;</script></head>
            <body><nav>Beranda · Berita</nav><article><h1>Keris</h1><p>Keris adalah senjata pusaka dari Jawa yang dibuat oleh empu.</p>
            <p>Bilahnya berlekuk dan dibuat dari besi serta pamor yang ditempa berlapis&nbsp;lapis.</p>
            <p>Pada 2009 keris diakui sebagai warisan budaya tak benda oleh UNESCO.</p></article></body></html>""",
            Charsets.ISO_8859_1,
        )
        val vm = ready()
        vm.setInput("Baca ini: https://example.com/keris.html.")
        vm.start()
        val reading = vm.state.await { it.screen == ReaderScreen.RESULT }.current!!
        assertEquals("Keris", reading.title)
        assertEquals("https://example.com/keris.html", reading.source)
        assertEquals(listOf("Keris adalah senjata pusaka.", "Bilahnya berlekuk."), reading.points)
        assertFalse("iklan" in reading.text || "Beranda" in reading.text)
        assertTrue("besi serta pamor yang ditempa berlapis lapis." in reading.text)

        for ((link, error) in listOf(
            "https://example.com/hilang.html" to "Halaman tidak bisa dibuka (HTTP 404).",
            "https://tidak-ada.example/a" to "Tidak ada koneksi internet, atau alamatnya salah.",
        )) {
            vm.back()
            vm.setInput(link)
            vm.start()
            assertEquals(error, vm.state.await { it.screen == ReaderScreen.HOME && it.error.isNotEmpty() }.error)
        }
    }
}
