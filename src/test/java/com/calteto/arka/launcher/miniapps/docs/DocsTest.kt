/*
 * Robolectric tests that drive the document mini-app both through DocsViewModel directly and
 * through the composed DocsScreen, against the scripted replies that model() installs. The
 * top-level pdf helper writes fixture PDFs into the cache directory and returns file URIs, which
 * the tests either pass to open or hand back as a document-picker result. Opening, asking and
 * summarising finish asynchronously, so every step waits on state with await before checking
 * anything. clear empties the shared ViewModelStore and calls forgetViewModelFactory both before
 * and after each test, so no view model carries over between tests.
 */
package com.calteto.arka.launcher.miniapps.docs

import android.app.Activity
import android.app.Application
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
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
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.pdmodel.PDPage
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream
import com.tom_roush.pdfbox.pdmodel.encryption.AccessPermission
import com.tom_roush.pdfbox.pdmodel.encryption.StandardProtectionPolicy
import com.tom_roush.pdfbox.pdmodel.font.PDType1Font
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

/** A PDF of [pages] (lines of Helvetica each), saved as [name] in the app's cache; [locked] forbids extracting its text. */
internal fun pdf(name: String, vararg pages: List<String>, locked: Boolean = false): Uri {
    // The application context is used both for PDFBox setup and for the cache directory the file
    // is written to.
    val ctx = ApplicationProvider.getApplicationContext<Application>()
    // PDFBox-Android must be given the context before the Helvetica font below can be loaded.
    PDFBoxResourceLoader.init(ctx)
    // A fixed name in cacheDir means a later call with the same name overwrites the earlier
    // fixture.
    val file = File(ctx.cacheDir, name)
    PDDocument().use { doc ->
        for (lines in pages) {
            // Pages are added in argument order, so the n-th list becomes page n. An empty list
            // still adds a blank page, which the tests use to make pages without text.
            val page = PDPage().also(doc::addPage)
            PDPageContentStream(doc, page).use { cs ->
                cs.beginText(); cs.setFont(PDType1Font.HELVETICA, 12f); cs.setLeading(14f); cs.newLineAtOffset(50f, 700f)
                lines.forEach { cs.showText(it); cs.newLine() }
                cs.endText()
            }
        }
        // The only permission withheld is content extraction, and the locked-file test expects
        // this to be refused with its own message.
        if (locked) doc.protect(StandardProtectionPolicy("pemilik", "", AccessPermission().apply { setCanExtractContent(false) }))
        doc.save(file)
    }
    return Uri.fromFile(file)
}

@RunWith(RobolectricTestRunner::class)
class DocsTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * A store owned by the test keeps each view model created through make alive until clear runs.
     */
    private val store = ViewModelStore()

    @get:Rule
    val compose = createAndroidComposeRule<ComponentActivity>()

    /**
     * Annotated as both Before and After, so every test starts and ends with an empty store.
     */
    @Before
    @After
    fun clear() {
        store.clear()
        forgetViewModelFactory()
    }

    /**
     * Each "prompt => reply" line scripts one model answer. The first reply cites [Hal. 2] and
     * [Hal. 7], yet the first test expects only [Hal. 2]: its PDF has just two pages with text.
     */
    private fun model() = installModel(
            app,
            """
            Pertanyaan: Berapa anggaran => Anggarannya Rp 5 miliar [Hal. 2] [Hal. 7].
            Ringkas dokumen "rapat.pdf" => Rapat membahas aula baru.\n- Anggaran Rp 5 miliar
            Gabungkan menjadi satu ringkasan => Laporan tiga bab tentang koperasi.
            Tulis 3 sampai 5 poin => - poin bagian
            """.trimIndent(),
        )

    /**
     * Returns only after the model phase reaches READY, so open and ask are never called before
     * the model has loaded.
     */
    private fun ready(): DocsViewModel {
        model()
        return store.make<DocsViewModel>().also { vm -> vm.state.await { it.phase == ModelPhase.READY } }
    }

    @Test
    fun aPdfIsOpenedByPageAskedAboutSummarisedAndKeptInTheLibrary() {
        val vm = ready()
        // Three pages, and the third is empty. The expected parts count of 2 shows that the blank
        // page is left out.
        vm.open(pdf("rapat.pdf", listOf("Notulen rapat komite sekolah.", "Hadir dua belas orang."), listOf("Anggaran pembangunan aula adalah Rp 5 miliar."), listOf()))
        val meta = vm.opened().current!!
        assertEquals(listOf("rapat.pdf", "pdf", 2), listOf(meta.name, meta.kind, meta.parts))
        // Opening alone is enough to persist the document's record as docs/<id>.json under
        // filesDir.
        assertTrue(File(app.filesDir, "docs/${meta.id}.json").isFile)

        vm.setQuestion("Berapa anggaran aula?")
        vm.ask()
        // Waiting for the first answer before the quick summary fixes the order of the two entries
        // in qa.
        vm.state.await { it.qa.size == 1 }
        vm.quick("Ringkas", "")
        val qa = vm.state.await { it.qa.size == 2 }.qa
        assertEquals(
            listOf(
                DocQA("Berapa anggaran aula?", "Anggarannya Rp 5 miliar [Hal. 2].", listOf("Hal. 1", "Hal. 2")),
                DocQA("Ringkas", "Rapat membahas aula baru.\n- Anggaran Rp 5 miliar", listOf("Hal. 1", "Hal. 2")),
            ),
            qa,
        )
        // copy writes to the system clipboard, which the next line reads back through
        // ClipboardManager.
        vm.copy(qa[0].answer)
        assertEquals(qa[0].answer, app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text)

        // close clears only current. The document stays in docs, so the single entry can be
        // selected again and its earlier qa history restored.
        vm.close()
        assertEquals(null, vm.state.value.current)
        vm.select(vm.state.value.docs.single())
        assertEquals(qa, vm.opened().qa)
        // delete drops the document from both current and the library list.
        vm.delete(meta)
        assertEquals(listOf(null, emptyList<DocMeta>()), listOf(vm.state.value.current, vm.state.value.docs))
    }

    /** Waits for the open document; its job ends just after it shows, and asks made before are ignored. */
    private fun DocsViewModel.opened() = state.await { it.current != null && it.progress.isEmpty() }.also { Thread.sleep(100) }

    @Test
    fun theScreenPicksAPdfAnswersSharesAndDeletesIt() {
        model()
        compose.setContent { HomeTheme { DocsScreen(onBack = {}) } }
        compose.onNodeWithText("Pilih dokumen").performClick()
        shadowOf(compose.activity).apply {
            val picker = nextStartedActivityForResult.intent
            assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.action)
            // This stands in for the user choosing a one-page PDF in the system picker opened by
            // the ACTION_OPEN_DOCUMENT intent.
            receiveResult(picker, Activity.RESULT_OK, Intent().setData(pdf("rapat.pdf", listOf("Anggaran pembangunan aula adalah Rp 5 miliar."))))
        }
        // "Anggaran pembangunan aula adalah Rp 5 miliar." is 45 characters on 1 page, which is
        // where the expected summary line comes from.
        compose.waitUntil(20_000) { compose.onAllNodes(hasText("PDF · 1 halaman · 45 karakter")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(hasSetTextAction()).performTextInput("Berapa anggaran aula?")
        compose.onNodeWithContentDescription("Tanya").performClick()
        // The same scripted reply is expected here, but with both citations gone, because this
        // document has only page 1. The sources line then reads Hal. 1.
        compose.waitUntil(20_000) { compose.onAllNodes(hasText("Anggarannya Rp 5 miliar.")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("SUMBER · Hal. 1").assertExists()
        compose.onNodeWithText("Bagikan").performClick()
        // Bagikan starts a chooser, and the actual send intent travels inside it as EXTRA_INTENT.
        val send = shadowOf(compose.activity).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("Anggarannya Rp 5 miliar.", send.getStringExtra(Intent.EXTRA_TEXT))

        // After going back the library is listed. Once its only entry is deleted and the deletion
        // confirmed, the screen falls back to the section headed CARA KERJA.
        compose.onNodeWithContentDescription("Kembali").performClick()
        compose.onNodeWithText("TERAKHIR DIBUKA").assertExists()
        compose.onNodeWithContentDescription("Hapus").performClick()
        compose.onNodeWithText("Hapus dari daftar?").assertExists()
        compose.onNodeWithText("Hapus").performClick()
        compose.onNodeWithText("CARA KERJA").assertExists()
    }

    @Test
    fun aLongDocxIsSummarisedInParts() {
        val vm = ready()
        val file = File(app.cacheDir, "koperasi.docx").apply {
            // Three chapters, each a "# Bab" heading followed by five paragraphs of about 800
            // characters. docx turns these into document bytes.
            writeBytes(docx(*listOf("Satu", "Dua", "Tiga").flatMap { bab -> listOf("# Bab $bab") + List(5) { "Koperasi bab $bab bagian $it. " + "Anggota menabung bersama. ".repeat(30) } }.toTypedArray()))
        }
        vm.open(Uri.fromFile(file))
        // One part per heading is expected: 3.
        assertEquals(3, vm.opened().current!!.parts)
        vm.quick("Ringkas", "")
        // The merged answer is the reply scripted for "Gabungkan", and its sources are the three
        // heading texts without the leading "#".
        assertEquals(
            DocQA("Ringkas", "Laporan tiga bab tentang koperasi.", listOf("Bab Satu", "Bab Dua", "Bab Tiga")),
            vm.state.await { it.qa.isNotEmpty() }.qa.single(),
        )
    }

    @Test
    fun oldScannedAndLockedFilesAreRefused() {
        val vm = ready()
        // The contents are plain text, not an old Office binary. Only the .doc name marks this
        // file as the old format.
        val old = File(app.cacheDir, "lama.doc").apply { writeText("biner") }
        for ((uri, error) in listOf(
            Uri.fromFile(old) to "Format lama (.doc/.xls/.ppt) belum didukung. Simpan ulang sebagai .docx/.xlsx/.pptx.",
            pdf("pindaian.pdf", listOf(), listOf("12")) to "PDF ini hasil scan (gambar), tidak ada teksnya. Coba fotonya lewat Ask Image.",
            pdf("rahasia.pdf", listOf("Isi rahasia yang cukup panjang untuk dibaca sebagai teks."), locked = true) to "PDF ini dikunci, teksnya tidak bisa dibaca.",
        )) {
            // Clearing first makes await wait for this file's error rather than return at once on
            // the previous one.
            vm.clearError()
            vm.open(uri)
            assertEquals(error, vm.state.await { it.error.isNotEmpty() }.error)
        }
        // None of the refused files may be added to the library.
        assertEquals(emptyList<DocMeta>(), vm.state.value.docs)
    }
}
