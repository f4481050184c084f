/*
 * Imports a chosen file as text, saves it in DocsStore and answers questions or writes summaries
 * about it with the on-device model in MiniAi. open and select run on IO and both end in show,
 * which keeps the full content and its DocIndex in memory and resets the view fields in the
 * exposed state. ask and summarize build prompts from the index and hand them to run, which
 * streams partial text into state and appends the finished answer to the saved history. A single
 * job field lets only one of open, select, ask or summarize run at a time, and close or stop
 * cancels it.
 */
package com.calteto.arka.launcher.miniapps.docs

import android.app.Application
import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.calteto.arka.launcher.miniapps.MiniAi
import com.calteto.arka.launcher.miniapps.ModelPhase
import com.calteto.arka.launcher.miniapps.copyText
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.text.PDFTextStripper
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * 40 × 1024 × 1024 = 41,943,040 bytes; compared against the provider-reported size, which is -1
 * when unknown and then passes.
 */
private const val MAX_BYTES = 40L * 1024 * 1024
private const val MAX_DOCS = 15

/**
 * Target size of one group when a long document is summarized part by part.
 */
private const val PART_CHARS = 7000
/**
 * Upper bound on document text placed in one prompt; a document whose chunks total at most this is
 * summarized in one pass.
 */
private const val CONTEXT_CHARS = 9000
/**
 * At most this many groups are summarized; above 7000 × 6 = 42,000 characters some groups are
 * skipped.
 */
private const val MAX_PARTS = 6

/** Quick actions for the open document: label to question. */
val DOC_PROMPTS: List<Pair<String, String>> = listOf(
    "Ringkas" to "",
    "Poin penting" to "Sebutkan 5 sampai 8 poin terpenting dari dokumen ini dalam daftar berpoin.",
    "Istilah" to "Sebutkan istilah atau nama penting di dokumen ini beserta artinya singkat, dalam daftar.",
    "Kuis" to "Buat 5 pertanyaan pilihan ganda (A–D) dari isi dokumen ini untuk menguji pemahaman, lalu kunci jawabannya di akhir.",
)

class DocsViewModel(app: Application) : AndroidViewModel(app) {

    private val context = app.applicationContext
    private val ai = MiniAi(app)
    private val store = DocsStore(context)

    // The saved document list is read synchronously when the view model is created.
    private val _state = MutableStateFlow(DocsState(docs = store.list()))
    val state: StateFlow<DocsState> = _state

    /** Dokumen yang sedang dibuka lengkap dengan isinya (di RAM, tidak di state). */
    private var doc: DocContent? = null
    // Built from doc in show; ask and summarize return early while either field is null.
    private var index: DocIndex? = null

    // Shared by open, select and run; the isActive checks make them exclusive, so a new request
    // while one runs is silently dropped.
    private var job: Job? = null

    init {
        // Loads the model off the main thread; on failure the error is shown but the phase is
        // still set to READY.
        viewModelScope.launch(Dispatchers.Default) {
            val p = try {
                ai.ensureLoaded()
            } catch (e: Exception) {
                _state.update { s -> s.copy(error = "Gagal memuat model: ${e.message}") }
                ModelPhase.READY
            }
            _state.update { it.copy(phase = p, modelLabel = ai.label) }
        }
    }

    /* ─── pilih dokumen ─── */

    /** Buka file, simpan, lalu langsung tampil. */
    fun open(uri: Uri) {
        if (job?.isActive == true) return
        _state.update { it.copy(progress = "Membaca dokumen…", error = "") }

        // Reading, saving and showing happen in one IO coroutine, so a failure at any step leaves
        // the previously open document in place.
        job = viewModelScope.launch(Dispatchers.IO) {
            try {
                val (name, size, mime) = describe(uri)
                // Batas 40 MB.
                if (size > MAX_BYTES) {
                    throw DocException("File terlalu besar (maks. 40 MB).")
                }

                // PDFs are extracted page by page; every other kind is read fully into memory and
                // passed to DocText.
                val kind = DocText.kindOf(name, mime)
                val content = if (kind == "pdf") pdf(name, uri) else {
                    val bytes = context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
                        ?: throw DocException("File tidak bisa dibuka.")
                    DocText.read(name, kind, bytes)
                }

                // The id is the first 8 characters of a random UUID string.
                val meta = DocMeta(
                    id = UUID.randomUUID().toString().substring(0, 8),
                    name = name,
                    kind = content.kind,
                    parts = content.sections.size,
                    chars = content.chars,
                    addedAt = System.currentTimeMillis()
                )
                store.save(meta, content, emptyList())
                // Trimming runs after saving, so the new document counts toward the limit of 15.
                store.trim(MAX_DOCS)
                show(meta, content, emptyList())
                _state.update { it.copy(docs = store.list(), progress = "") }
            } catch (e: DocException) {
                _state.update { it.copy(progress = "", error = e.message ?: "Gagal membaca dokumen.") }
            } catch (e: OutOfMemoryError) {
                _state.update { it.copy(progress = "", error = "Dokumen terlalu besar untuk dibaca di HP ini.") }
            } catch (e: Exception) {
                _state.update { it.copy(progress = "", error = "Gagal membaca dokumen: ${e.message}") }
            }
        }
    }

    // Name falls back to the last path segment, then to "dokumen"; size stays -1 and the MIME type
    // may be null when the provider does not report them.
    private fun describe(uri: Uri): Triple<String, Long, String?> {
        var name = uri.lastPathSegment?.substringAfterLast('/') ?: "dokumen"
        var size = -1L
        context.contentResolver
            .query(uri, arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE), null, null, null)
            ?.use { c ->
                if (c.moveToFirst()) {
                    c.getString(0)?.let { name = it }
                    if (!c.isNull(1)) size = c.getLong(1)
                }
            }
        return Triple(name, size, context.contentResolver.getType(uri))
    }

    /** PDF dibaca per halaman supaya progres bisa ditampilkan. */
    private fun pdf(name: String, uri: Uri): DocContent {
        // PDFBox on Android must be initialised with a context before a document is loaded.
        PDFBoxResourceLoader.init(context)
        val sections = ArrayList<DocSection>()
        context.contentResolver.openInputStream(uri).use { stream ->
            if (stream == null) throw DocException("File tidak bisa dibuka.")
            PDDocument.load(stream).use { pdfDoc ->
                if (pdfDoc.isEncrypted && !pdfDoc.currentAccessPermission.canExtractContent()) {
                    throw DocException("PDF ini dikunci, teksnya tidak bisa dibaca.")
                }
                val stripper = PDFTextStripper()
                for (page in 1..pdfDoc.numberOfPages) {
                    // Progress is updated on pages 1, 6, 11 and so on, to limit state updates.
                    if (page % 5 == 1) {
                        _state.update { it.copy(progress = "Membaca halaman $page dari ${pdfDoc.numberOfPages}…") }
                    }
                    // Setting start and end to the same page makes each getText call return just
                    // that page, so each section is labelled with its page number; blank pages are
                    // dropped, so labels can skip numbers.
                    stripper.startPage = page
                    stripper.endPage = page
                    // Runs of spaces or tabs become one space and three or more newlines become a
                    // blank line.
                    val text = stripper.getText(pdfDoc)
                        .replace(Regex("[ \\t]+"), " ")
                        .replace(Regex("\\n{3,}"), "\n\n")
                        .trim()
                    if (text.isNotEmpty()) sections.add(DocSection("Hal. $page", text))
                }
            }
        }
        val chars = sections.sumOf { it.text.length }
        // Fewer than 40 extracted characters across all pages is treated as an image-only scan.
        if (chars < 40) {
            throw DocException("PDF ini hasil scan (gambar), tidak ada teksnya. Coba fotonya lewat Ask Image.")
        }
        return DocContent(name, "pdf", sections)
    }

    /** Tampilkan dokumen yang sudah tersimpan. */
    fun select(meta: DocMeta) {
        if (job?.isActive == true) return
        _state.update { it.copy(progress = "Membuka…", error = "") }
        job = viewModelScope.launch(Dispatchers.IO) {
            // A null result means the stored content is gone, so its metadata is removed from the
            // list too.
            val loaded = store.load(meta.id)
            if (loaded == null) {
                store.delete(meta.id)
                _state.update { it.copy(docs = store.list(), progress = "", error = "Dokumen ini sudah tidak tersimpan.") }
                return@launch
            }
            show(meta, loaded.first, loaded.second)
            _state.update { it.copy(progress = "") }
        }
    }

    // Replaces the in-memory document and index and clears the previous question, answer and
    // sources; the stored Q&A history is restored.
    private fun show(meta: DocMeta, content: DocContent, qa: List<DocQA>) {
        doc = content
        index = DocIndex(content)
        _state.update {
            it.copy(current = meta, qa = qa, question = "", shown = "", answer = "", sources = emptyList())
        }
    }

    fun delete(meta: DocMeta) {
        store.delete(meta.id)
        // Closing first also cancels any running answer for the deleted document.
        if (_state.value.current?.id == meta.id) close()
        _state.update { it.copy(docs = store.list()) }
    }

    /** Kembali dari tampilan dokumen ke daftar. */
    fun close() {
        // Cancels generation before dropping doc, so run cannot save against a cleared document.
        stop()
        doc = null
        index = null
        _state.update {
            it.copy(current = null, qa = emptyList(), question = "", shown = "", answer = "", error = "")
        }
    }

    /* ─── tanya ─── */

    fun setQuestion(v: String) = _state.update { it.copy(question = v) }

    // An empty instruction, as the "Ringkas" quick action has, selects the summary path; the label
    // is shown instead of the long instruction.
    fun quick(label: String, instruction: String) {
        if (instruction.isEmpty()) summarize() else ask(instruction, shown = label)
    }

    // With no arguments the typed question is both asked and shown; the call is ignored while the
    // model is not READY or another job runs.
    fun ask(question: String = _state.value.question, shown: String = question) {
        val content = doc ?: return
        val idx = index ?: return
        val q = question.trim()
        if (q.isEmpty() || _state.value.phase != ModelPhase.READY) return
        if (job?.isActive == true) return

        // Only the parts of the document the index selects for this question, up to 9000
        // characters, go into the prompt, and their labels become the cited sources.
        val ctx = idx.context(q, CONTEXT_CHARS)
        val labels = idx.labelsOf(ctx)
        // Precomputed table figures are added so the model quotes totals and averages instead of
        // calculating them; empty summaries are dropped.
        val stats = content.tables.map { TableStats.summary(it) }
            .filter { it.isNotEmpty() }
            .joinToString("\n\n")

        // Instruksi di depan, konteks & pertanyaan di belakang.
        val prompt = buildString {
            append("Kamu membantu pengguna memahami dokumen \"${content.name}\". ")
            append("Jawab HANYA berdasarkan isi dokumen di bawah. ")
            append("Kalau jawabannya tidak ada di dokumen, katakan: Tidak ditemukan di dokumen. ")
            append("Jawab dalam bahasa Indonesia, jelas dan ringkas. ")
            // The citation example uses the first source label, or "Hal. 1" when no label was
            // found.
            append("Sebutkan sumbernya dalam kurung siku sesuai label bagian, misalnya [${labels.firstOrNull() ?: "Hal. 1"}]. ")
            if (stats.isNotEmpty()) {
                append("Untuk angka total, rata-rata, terkecil, dan terbesar, pakai ringkasan angka yang sudah dihitung kode.")
                append("\n\n")
                append(stats)
            }
            append("\n\n")
            append("=== ISI DOKUMEN ===\n")
            append(ctx)
            append("\n=== AKHIR DOKUMEN ===\n\n")
            append("Pertanyaan: ")
            append(q)
        }

        run(shown = shown.trim(), sources = labels, step = "Mencari jawaban di dokumen…") { onToken ->
            ai.generate(prompt, maxTokens = 600, onPartial = onToken)
        }
    }

    /* ─── ringkas ─── */

    private fun summarize() {
        val content = doc ?: return
        val idx = index ?: return
        if (_state.value.phase != ModelPhase.READY || job?.isActive == true) return

        // Total indexed text decides between one-pass and per-part summarizing; for example 8,000
        // characters fits in 9,000 and takes one call.
        val total = idx.chunks.sumOf { it.text.length }
        // More than six labels collapse to first, "…", last; ten page labels show as three
        // entries.
        val preview = idx.chunks.map { it.label }.distinct().let {
            if (it.size > 6) listOf(it.first(), "…", it.last()) else it
        }

        run(shown = "Ringkas", sources = preview, step = "Membaca dokumen…") { onToken ->
            if (total <= CONTEXT_CHARS) {
                // Muat semuanya dalam satu kali jawab.
                val text = idx.context("", CONTEXT_CHARS)
                ai.generate(
                    buildString {
                        append("Ringkas dokumen \"${content.name}\" berikut dalam bahasa Indonesia: ")
                        append("satu kalimat inti, lalu 4 sampai 7 poin penting. ")
                        append("Jangan menambah hal yang tidak ada di dokumen.\n\n")
                        append("=== ISI DOKUMEN ===\n")
                        append(text)
                        append("\n=== AKHIR DOKUMEN ===")
                    },
                    maxTokens = 600,
                    onPartial = onToken,
                )
            } else {
                // Ringkas per bagian, lalu gabungkan catatan-catatan itu.
                val parts = parts(idx)
                val notes = ArrayList<String>()
                // Parts are summarized one after another without streaming; only the step text
                // shows progress, and each note keeps its label for the final merge.
                for ((pi, part) in parts.withIndex()) {
                    val (label, body) = part
                    _state.update { it.copy(step = "Meringkas bagian ${pi + 1} dari ${parts.size} ($label)…") }
                    val note = ai.generate(
                        "Tulis 3 sampai 5 poin penting dari potongan dokumen ini, bahasa Indonesia, singkat.\n\n$body",
                        maxTokens = 250,
                    )
                    notes.add("[$label]\n$note")
                }
                _state.update { it.copy(step = "Menggabungkan ringkasan…") }
                // Above 42,000 characters the merge prompt is told that parts were skipped.
                val barNote = if (total > PART_CHARS * MAX_PARTS) {
                    " (dokumen sangat panjang; sebagian bagian dilewati)"
                } else ""
                ai.generate(
                    "Berikut poin-poin dari tiap bagian dokumen \"${content.name}\"$barNote. " +
                        "Gabungkan menjadi satu ringkasan bahasa Indonesia: satu kalimat inti, lalu 5 sampai 8 poin terpenting, tanpa pengulangan.\n\n" +
                        notes.joinToString("\n\n"),
                    maxTokens = 700,
                    onPartial = onToken,
                )
            }
        }
    }

    /** Potongan-potongan dokumen dikelompokkan per kira-kira 7000 karakter. */
    private fun parts(idx: DocIndex): List<Pair<String, String>> {
        // Greedy grouping: a group closes when the next chunk would push it past 7000; chunks of
        // 3000, 3000 and 2000 give groups of 6000 and 2000, and one chunk over 7000 forms its own
        // group.
        val groups = ArrayList<MutableList<DocChunk>>()
        var current = ArrayList<DocChunk>()
        var size = 0
        for (c in idx.chunks) {
            if (size + c.text.length > PART_CHARS && current.isNotEmpty()) {
                groups.add(current)
                current = ArrayList()
                size = 0
            }
            current.add(c)
            size += c.text.length
        }
        if (current.isNotEmpty()) groups.add(current)
        // Lebih dari 6 kelompok: ambil 6 yang tersebar merata di seluruh dokumen.
        val picked = if (groups.size > MAX_PARTS) {
            // Evenly spaced indices including first and last; with 11 groups, i × 10 / 5 picks 0,
            // 2, 4, 6, 8 and 10.
            List(MAX_PARTS) { i -> groups[(i.toDouble() * (groups.size - 1) / (MAX_PARTS - 1)).toInt()] }
        } else groups
        return picked.map { g ->
            val labels = g.map { it.label }.distinct()
            // A group spanning several labels is tagged like "Hal. 3–Hal. 5".
            val tag = if (labels.size == 1) labels[0] else "${labels.first()}–${labels.last()}"
            tag to g.joinToString("\n") { it.text }
        }
    }

    /* ─── generate ─── */

    private fun run(
        shown: String,
        sources: List<String>,
        step: String,
        work: suspend (onToken: (String) -> Unit) -> String,
    ) {
        // The open document is captured now so the finished answer is saved to the document it was
        // asked about.
        val current = _state.value.current ?: return
        _state.update {
            it.copy(question = "", shown = shown, answer = "", step = step, sources = sources, error = "")
        }

        job = viewModelScope.launch(Dispatchers.Default) {
            try {
                // Each partial value replaces the shown answer and clears the step text once
                // output starts.
                val out = work { partial -> _state.update { s -> s.copy(answer = partial, step = "") } }
                // The raw answer is cleaned with DocCite against the source labels before it is
                // kept.
                val clean = DocCite.clean(out.trim(), sources)
                // The answer joins the history and the whole history is saved again with the
                // document content.
                val qa = _state.value.qa + DocQA(shown, clean, sources)
                _state.update { it.copy(qa = qa, shown = "", answer = "", step = "") }
                doc?.let { store.save(current, it, qa) }
            } catch (e: CancellationException) {
                _state.update { it.copy(shown = "", answer = "", step = "") }
            } catch (e: Exception) {
                _state.update { it.copy(shown = "", answer = "", step = "", error = e.message ?: "Gagal menjawab.") }
            }
        }
    }

    // Cancels both the coroutine and the model's own generation, which may not stop on coroutine
    // cancellation alone.
    fun stop() {
        job?.cancel()
        ai.cancel()
    }

    fun copy(text: String) = copyText(context, text)

    fun clearError() = _state.update { it.copy(error = "") }

    override fun onCleared() {
        job?.cancel()
        // The model is released only here, when the view model is destroyed.
        ai.release()
        super.onCleared()
    }
}
