/*
 * Runs a web research flow. It loads a local model in the background, plans search phrasings with
 * one model call, searches Google and falls back to Bing, reads each picked page through
 * ResearchBrowser, has the model judge each page, and then summarises the useful ones. All UI
 * state lives in one MutableStateFlow, and every stage writes progress lines, source states and
 * the current Research into it. A single job field holds either the running research or a
 * follow-up, and start and ask both refuse to launch while it is active. Results go to
 * ResearchStore, which is trimmed to a cap after each save, and follow-up questions are answered
 * from the page texts saved there.
 */
package com.calteto.arka.launcher.miniapps.research

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.calteto.arka.launcher.miniapps.MiniAi
import com.calteto.arka.launcher.miniapps.ModelPhase
import com.calteto.arka.launcher.miniapps.reader.TextChunker
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import org.json.JSONObject

// — Tunables.
private const val MIN_PAGE_CHARS = 200
/**
 * Character budget for the page excerpt.
 */
private const val EXCERPT_CHARS = 4500
/**
 * Passed to store.trim after every save, both at the end of run and in saveIfUseful.
 */
private const val MAX_SESSIONS = 20
/** How long to wait for an anti-bot verification page to be cleared before giving up. */
private const val CAPTCHA_WAIT_MS = 180_000L

/**
 * Every step message is also written to logcat under this tag.
 */
private const val TAG = "Riset"

/** Answers that mark a page as not about the researched product. */
internal val OFF_TOPIC = setOf("bekas", "produk_lain", "varian_lain", "satuan_lain")

/**
 * State + orchestration for the research feature. Runs the pipeline:
 *
 * plan → search (Google, Bing fallback) → pick → read each in the
 * browser → summarise. The model is loaded when the view model is created.
 */
class ResearchViewModel(app: Application) : AndroidViewModel(app) {

    // One model instance serves planning, page reading, synthesis and follow-ups; stop cancels it
    // and onCleared releases it.
    private val ai = MiniAi(app)

    /** History never needs the model, so it is browsable while loading. */
    private val store = ResearchStore(app.applicationContext)

    // History is read synchronously at construction, so the list shows before the model has
    // loaded.
    private val _state = MutableStateFlow(ResearchState(history = store.list()))
    val state: StateFlow<ResearchState> = _state

    val browser = ResearchBrowser(app.applicationContext)
    // Holds at most one coroutine, either a research or a follow-up; start and ask return early
    // while it is active, and stop and onCleared cancel it.
    private var job: Job? = null

    /**
     * Resolves once the model finishes loading (or decides there is none).
     * Lets a question submitted before loading is done wait instead of
     * failing.
     */
    private val ready = CompletableDeferred<ModelPhase>()

    init {
        viewModelScope.launch(Dispatchers.Default) {
            // If loading throws, the error is shown but the phase falls back to READY, so ready
            // still completes and a pending start does not wait forever.
            val phase = try {
                ai.ensureLoaded()
            } catch (e: Exception) {
                _state.update { it.copy(error = "Gagal memuat model: ${e.message}") }
                ModelPhase.READY
            }
            // A start that is already suspended in ready.await resumes here with this phase.
            ready.complete(phase)
            _state.update { it.copy(phase = phase, modelLabel = ai.label) }
        }
    }

    /** Stops a running research and returns to the history list. */
    fun close() {
        // Cancelling through stop sends the job into its CancellationException branch, which saves
        // partial results before the view is cleared here.
        if (_state.value.running) stop()
        _state.update {
            // History is re-read so a run saved by the stop path shows up in the list.
            it.copy(current = null, log = emptyList(), history = store.list(), error = "")
        }
    }

    fun setInput(s: String) = _state.update { it.copy(input = s) }
    fun setDeep(d: Boolean) = _state.update { it.copy(deep = d) }
    fun setQuestion(s: String) = _state.update { it.copy(question = s) }

    // Shows an already saved research and clears the log and follow-up fields; the running flag is
    // left as it is.
    fun open(r: Research) = _state.update {
        it.copy(
            current = r, log = emptyList(),
            asking = "", answer = "", error = "",
        )
    }

    fun delete(r: Research) {
        store.delete(r.id)
        // The list is re-read from the store rather than filtered in memory, so it matches what
        // was really deleted.
        _state.update { it.copy(history = store.list()) }
    }

    /** User-initiated cancel. */
    fun stop() {
        // Cancelling the job alone leaves the model and browser running, so each gets its own stop
        // call.
        job?.cancel()
        ai.cancel()
        browser.stop()
    }

    // ---- progress plumbing ----

    private fun step(msg: String) {
        Log.d(TAG, msg)
        // The log keeps only the last 40 messages; after 41 steps, the first one is gone.
        _state.update { it.copy(step = msg, log = (it.log + msg).takeLast(40)) }
    }

    // The block runs only while a research is current; after close sets current to null, later
    // updates are dropped.
    private fun update(block: (Research) -> Research) =
        _state.update { s -> s.copy(current = s.current?.let(block)) }

    // Source numbers are unique and 1-based, in pick order, so matching on n changes exactly one
    // entry.
    private fun source(n: Int, block: (Source) -> Source) = update { r ->
        r.copy(sources = r.sources.map { if (it.n == n) block(it) else it })
    }

    // ---- the pipeline ----

    fun start(text: String = _state.value.input) {
        val q = text.trim()
        // Input is trimmed first, so " ab " becomes "ab" with length 2 and nothing starts.
        if (q.length < 3) return

        if (job?.isActive == true) return
        val deep = _state.value.deep

        // The 8-character id is also the key under which the page texts of this run are saved.
        val r = Research(
            id = UUID.randomUUID().toString().substring(0, 8),
            question = q,
            deep = deep,
            createdAt = System.currentTimeMillis(),
        )

        // The UI is reset to the new research before the coroutine starts, so the screen switches
        // at once.
        _state.update {
            it.copy(
                input = "", current = r,
                running = true, step = "",
                log = emptyList(), captcha = false,
                asking = "", answer = "", error = "",
            )
        }

        job = viewModelScope.launch {
            try {
                // Waits here if the model is still loading; NO_MODEL becomes a user-facing error
                // through the ResearchException branch.
                if (ready.await() == ModelPhase.NO_MODEL) {
                    throw ResearchException("Model belum diunduh. Buka ARKA sekali untuk mengunduhnya.")
                }
                run(r)
            } catch (e: CancellationException) {
                // User-initiated cancel: keep what was found so far, on a
                // non-cancellable context so the save can complete.
                withContext(NonCancellable) { stopResearch() }
            } catch (e: ResearchException) {
                // ResearchException messages are already phrased for the user, so they are shown
                // without a prefix.
                _state.update { it.copy(error = e.message ?: "") }
            } catch (e: Exception) {
                Log.e(TAG, "run", e)
                _state.update { it.copy(error = "Riset gagal: ${e.message}") }
            } finally {
                // Verification may have turned images on in search, so they are switched off here
                // on every exit path.
                browser.showImages(false)
                _state.update {
                    it.copy(history = store.list(), running = false, step = "", captcha = false)
                }
            }
        }
    }

    private suspend fun run(r: Research) {
        val question = r.question

        // 1. Plan — one model call for all search phrasings.
        step("Menyusun kata kunci…")
        val raw = withContext(Dispatchers.Default) {
            // Plan call, limited to 220 tokens at temperature 0.2.
            ai.generate(ResearchPrompts.plan(question, r.deep), 220, 0.2)
        }
        // If no JSON object can be extracted or parsed, json is null and every field below uses
        // its fallback.
        val json = ResearchText.jsonObject(raw)?.let { runCatching { JSONObject(it) }.getOrNull() }
        // Each phrase is cut to 120 chars and duplicates are removed, keeping 3 in deep mode and 1
        // otherwise; if the plan gives none, the question itself becomes the only keyword.
        val keywords = ResearchStore.strings(json?.optJSONArray("kata_kunci"))
            .map { it.take(120) }
            .distinct()
            .take(if (r.deep) 3 else 1)
            .ifEmpty { listOf(question) }
        // Numeric either when the plan says jenis is "angka" or when the question itself is judged
        // to ask for a number.
        val numeric = json?.optString("jenis") == "angka" || ResearchText.asksForNumber(question)
        val unit = json?.optString("satuan").orEmpty().trim()
        val measure = json?.optString("besaran").orEmpty().ifBlank { question }
        // Money only counts for numeric questions, and in that case the unit is replaced by "Rp".
        val monetary = numeric && ResearchText.isRupiah(unit, question, measure)

        update { it.copy(
            keywords = keywords,
            numeric = numeric,
            rupiah = monetary,
            unit = if (monetary) "Rp" else unit,
            measure = measure
        ) }
        step("Kata kunci: " + keywords.joinToString(" · "))

        // 2. Search each keyword, then pick sources from the combined hits.
        val perQuery = ArrayList<List<Hit>>()
        // Ends up as the label of the last engine that returned hits, or stays empty if none did.
        var engineLabel = ""
        for (q in keywords) {
            val pair = search(q)
            val hits = pair.first
            val engine = pair.second
            if (hits.isNotEmpty()) engineLabel = engine.label
            perQuery.add(hits)
            step("${engine.label}: ${hits.size} hasil untuk \"$q\"")
        }
        // Picks up to 7 sources in deep mode and up to 4 otherwise from the per-keyword hit lists.
        val picks = ResearchText.pick(perQuery, if (r.deep) 7 else 4)

        if (picks.isEmpty()) {
            throw ResearchException(
                "Pencarian tidak memberi hasil yang bisa dibaca. Coba kata lain."
            )
        }

        // Sources are numbered 1, 2, 3… in pick order, and these numbers later serve as citation
        // ids.
        update { it.copy(
            engine = engineLabel,
            sources = picks.mapIndexed { i, h ->
                Source(n = i + 1, url = h.url, domain = h.domain,
                    kind = ResearchText.kind(h.domain), title = h.title,
                    snippet = h.snippet)
            }
        ) }
        step("Memilih ${picks.size} sumber dari situs berbeda.")

        // 3. Read each source in turn.
        for (s in _state.value.current!!.sources) readOne(s)

        // 4. Summarise from what was actually read.
        val read = _state.value.current!!
        // Only USEFUL sources feed the summary; when there are none, a fixed message is used and
        // the model is not called.
        val useful = read.sources.filter { it.state == SrcState.USEFUL }

        if (useful.isEmpty()) {
            update { it.copy(summary = "Belum ada sumber yang menjawab pertanyaan ini. " +
                "Coba ubah pertanyaannya atau pakai mode Mendalam.") }
        } else {
            step("Menyusun ringkasan dari ${useful.size} sumber…")
            synthesize(read, useful)
        }

        // Saved even when no source was useful, unlike the stop path, which saves only if one was.
        store.save(_state.value.current!!)
        store.trim(MAX_SESSIONS)
        step("Selesai.")
    }

    /** Google first; fall back to Bing when Google returns nothing. */
    private suspend fun search(q: String): Pair<List<Hit>, ResearchBrowser.Engine> {
        step("Mencari di Google: $q")
        browser.openSearch(ResearchBrowser.Engine.GOOGLE, q)

        // Google sometimes intercepts with a human-check. Hand it to the
        // visible WebView and wait.
        if (browser.blocked()) {
            // Images are shown while the user solves the check in the browser view.
            browser.showImages(true)
            _state.update { it.copy(captcha = true) }
            step("Google meminta verifikasi. Selesaikan di tampilan browser; ARKA menunggu.")
            // Polls every 1.5 s until Google is no longer blocked and shows results, for up to 180
            // s; a timeout just ends the wait without an error.
            withTimeoutOrNull(CAPTCHA_WAIT_MS) {
                while (browser.blocked() || browser.results(ResearchBrowser.Engine.GOOGLE).isEmpty()) {
                    delay(1_500)
                }
            }
            browser.showImages(false)
            _state.update { it.copy(captcha = false) }
        }

        // A page still blocked after the wait counts as empty, so Bing is tried.
        var hits = if (browser.blocked()) emptyList() else browser.results(ResearchBrowser.Engine.GOOGLE)
        if (hits.isNotEmpty()) return hits to ResearchBrowser.Engine.GOOGLE

        step("Google kosong, mencoba Bing: $q")
        browser.openSearch(ResearchBrowser.Engine.BING, q)
        // Bing results are returned even when empty; the caller then logs 0 hits for that keyword.
        hits = browser.results(ResearchBrowser.Engine.BING)
        return hits to ResearchBrowser.Engine.BING
    }

    /** Read one source and let the model judge it. */
    private suspend fun readOne(s: Source) {
        // Snapshot taken for the question, measure and numeric flags; later source changes are
        // made through source, not this copy.
        val r = _state.value.current!!

        source(s.n) { it.copy(state = SrcState.READING) }
        step("Membaca [${s.n}] ${s.domain}")

        // runCatching would also swallow cancellation, so it is rethrown, letting stop interrupt a
        // page load.
        val page = runCatching { browser.read(s.url) }
            .onFailure { if (it is CancellationException) throw it }
            .getOrNull()
        // A page with fewer than 200 chars of text is marked failed without calling the model.
        if (page == null || page.text.length < MIN_PAGE_CHARS) {
            source(s.n) {
                it.copy(state = SrcState.FAILED, why =
                    if (page == null) "halaman tidak bisa dibuka" else "teks halaman terlalu sedikit")
            }
            return
        }

        // If the fetch redirected, take the domain from the final url.
        val host = ResearchText.domain(page.url).ifEmpty { s.domain }

        // One source slot per site: a page from a host that another source
        // already occupies is not read again.
        val clash = _state.value.current!!.sources.firstOrNull {
            it.n != s.n && it.domain == host
                && it.state != SrcState.QUEUED && it.state != SrcState.FAILED
        }
        if (clash != null) {
            source(s.n) {
                it.copy(url = page.url, domain = host, state = SrcState.FAILED,
                    why = "situs sama dengan [${clash.n}]")
            }
            return
        }
        source(s.n) { it.copy(url = page.url, domain = host,
            kind = ResearchText.kind(host), title = page.title.ifBlank { s.title }) }
        // Integer division, so 4500 chars shows as 4 rb.
        step("Mencatat [${s.n}] ${host} · ${page.text.length / 1000} rb karakter")

        // The excerpt is at most EXCERPT_CHARS, taken from the parts of the page that match the
        // question plus the measure.
        val excerpt = withContext(Dispatchers.Default) { readExcerpt(page, r) }
        // Judging call, limited to 320 tokens at temperature 0.1.
        val reply = ai.generate(ResearchPrompts.read(r.question, r, excerpt), 320, 0.1)

        val o = ResearchText.jsonObject(reply)?.let { runCatching { JSONObject(it) }.getOrNull() }
        if (o == null) {
            source(s.n) { it.copy(state = SrcState.FAILED, why = "catatan model tidak terbaca") }
            return
        }

        // Accepts a JSON boolean, or falls back to true when the string is "ya" in any case.
        val relevan = o.optBoolean("relevan", o.optString("relevan").equals("ya", true))
        val catatan = o.optString("catatan").trim().take(400)
        // A quote is kept only if it can be found on the page text, and it is capped at 300 chars.
        val quote = o.optString("kutipan").trim().takeIf { ResearchText.quoteOnPage(it, page.text) }.orEmpty().take(300)

        // ---- value extraction for numeric questions ----
        var condition = ""
        var value: Double? = null
        if (r.numeric) {
            // Condition defaults to "tidak_ada" when the model leaves it empty.
            condition = o.optString("kondisi").trim().lowercase().ifEmpty { "tidak_ada" }
            // The model's value may be a JSON number or a string that still needs parsing; an
            // explicit null or a missing field gives null.
            val drafted = if (o.isNull("nilai")) null else o.opt("nilai")?.let {
                when (it) { is Number -> it.toDouble(); else -> ResearchText.parseNumber(it.toString()) }
            }
            // Read from the raw JSON text rather than the parsed object, so the literal the model
            // wrote is kept.
            val grounded = ResearchText.rawValue(ResearchText.jsonObject(reply).orEmpty())
            // Off-topic conditions give no context for resolving the value.
            val contexts = if (condition in OFF_TOPIC) emptyList()
            else listOf(quote, catatan).filter { it.isNotBlank() }
            value = withContext(Dispatchers.Default) {
                resolveValue(drafted, grounded, contexts, page, r)
            }
            // If a value resolves, "tidak_ada" becomes "sesuai"; if candidates existed but none
            // resolved, the condition becomes "tidak_terbukti"; otherwise it stays as is.
            if (value != null) condition = if (condition == "tidak_ada") "sesuai" else condition
            else if (drafted != null || grounded != null) {
                condition = "tidak_terbukti"
            }
        }

        // Keep the page text with the research.
        withContext(Dispatchers.IO) { store.saveText(r.id, s.n, page.text) }

        // USEFUL needs both relevance and a non-empty note; a relevant page with an empty note
        // becomes IRRELEVANT with no reason text.
        source(s.n) {
            it.copy(
                state = if (relevan && catatan.isNotEmpty()) SrcState.USEFUL else SrcState.IRRELEVANT,
                note = catatan, quote = quote, value = value, cond = condition,
                why = if (relevan) "" else "tidak membahas pertanyaan"
            )
        }
    }

    private suspend fun readExcerpt(page: Page, research: Research): String =
        TextChunker.relevant(page.text, "${research.question} ${research.measure}", EXCERPT_CHARS)

    private suspend fun resolveValue(
        model: Double?, grounded: String?, fallbacks: List<String>, page: Page, research: Research,
    ): Double? = ResearchText.pickValue(model, grounded, fallbacks, page.text, if (research.rupiah) 100.0 else 0.0, research.rupiah)

    /** Summarise from the catalog. Words come from the model; every count is computed here. */
    private suspend fun synthesize(r: Research, useful: List<Source>) {
        // Statistics are computed by code over the collected values.
        val counted = r.counted
        // Stats cover only values of the sources in r.counted; with no values, stats is null and
        // statsLine is empty.
        val stats = ResearchText.stats(counted.mapNotNull { it.value })
        val statsLine = stats?.let {
            "Statistik gabungan dari ${it.count} sumber (dihitung program dari gabungan sumber; " +
                "tulis tanpa nomor rujukan): median ${ResearchText.format(it.median, r.rupiah, r.unit)}, " +
                "rentang ${ResearchText.format(it.min, r.rupiah, r.unit)}–${ResearchText.format(it.max, r.rupiah, r.unit)}."
        }.orEmpty()

        // One line per useful source, such as "[2] host (kind): note | nilai: formatted value
        // (sesuai)"; the tail appears only when a value was found.
        val catalog = useful.joinToString("\n") { s ->
            val tail = s.value?.let { " | nilai: ${ResearchText.format(it, r.rupiah, r.unit)} (${s.cond})" }.orEmpty()
            "[${s.n}] ${s.domain} (${s.kind}): ${s.note}$tail"
        }

        // Partial output streams into answer while it is generated and is cleared once the full
        // reply is back.
        val reply = ai.generate(ResearchPrompts.synthesize(r.question, statsLine, catalog), 1000, 0.2) { p ->
            _state.update { it.copy(answer = p) }
        }
        _state.update { it.copy(answer = "") }

        // Citations and support lists may only name useful sources; any other number is removed.
        val allowed = useful.map { it.n }.toSet()
        val o = ResearchText.jsonObject(reply)?.let { runCatching { JSONObject(it) }.getOrNull() }

        // Keep the raw text in the log when the JSON cannot be read.
        if (o == null) Log.w(TAG, "synthesis JSON unreadable (${reply.length} chars): " +
            reply.take(300))

        // The summary comes from the parsed field, or from a loose scan of the raw reply when
        // parsing failed or the field was blank.
        val summary = ResearchText.cleanCitations(
            o?.optString("ringkasan").orEmpty().ifBlank {
                // Fall back to a loose scan of the reply for the summary field.
                ResearchText.looseString(reply, "ringkasan").orEmpty()
            }, allowed)

        val findings = mutableListOf<Finding>()
        val carr = o?.optJSONArray("temuan")
        // Entries that are not objects or whose cleaned claim is blank are skipped.
        for (i in 0 until (carr?.length() ?: 0)) {
            val c = carr?.optJSONObject(i) ?: continue
            val text = ResearchText.cleanCitations(c.optString("klaim"), allowed)
            if (text.isBlank()) continue
            // Strength is normalised by prefix: "kuat…" becomes Kuat, "lemah…" becomes Lemah, and
            // anything else, including empty, becomes Sedang.
            val kekuatan = c.optString("kekuatan").trim().lowercase().let {
                when { it.startsWith("kuat") -> "Kuat"; it.startsWith("lemah") -> "Lemah"; else -> "Sedang" }
            }
            findings.add(Finding(
                claim = text, strength = kekuatan,
                support = ResearchStore.ints(c.optJSONArray("pendukung")).filter { it in allowed }.distinct(),
                against = ResearchStore.ints(c.optJSONArray("pembantah")).filter { it in allowed }.distinct()
            ))
        }

        // At most 3 suggestions, each cut to 120 chars.
        val tips = ResearchStore.strings(o?.optJSONArray("saran")).map { it.take(120) }.take(3)

        // Only the first 4 findings are kept.
        update { it.copy(
            summary = summary.ifBlank { "Ringkasan tidak terbaca; lihat catatan tiap sumber di bawah." },
            findings = findings.take(4),
            suggestions = tips
        ) }
    }

    /** Saves the current research if at least one source was useful. */
    private fun saveIfUseful() {
        val cur = _state.value.current ?: return
        if (cur.sources.any { it.state == SrcState.USEFUL }) {
            store.save(cur)
            store.trim(MAX_SESSIONS)
        }
    }

    private suspend fun stopResearch() {
        // Marks the research as stopped before it is saved, so the saved copy carries the flag.
        update { it.copy(stopped = true) }
        step("Dihentikan.")
        saveIfUseful()
    }

    // ---- follow-up questions ----

    fun ask() {
        val q = _state.value.question.trim()
        val r = _state.value.current ?: return
        if (q.isEmpty()) return
        // Shares the job slot with start, so no question is taken while a research runs.
        if (job?.isActive == true) return
        // asking holds the question on screen while the answer streams.
        _state.update { it.copy(question = "", asking = q, answer = "", error = "") }
        job = viewModelScope.launch {
            runAsk(r, q)
        }
    }

    /**
     * Grounded follow-up over the saved sources, without rebuilding them. Retrieve the passages from
     * the saved page texts that best match [q] ([ResearchText.passages]), ask once, record the Q&A
     * and persist it through the [ResearchStore].
     */
    private suspend fun runAsk(research: Research, q: String) {
        try {
            // Only these states had their page text saved in readOne; FAILED sources returned
            // before saving.
            val usable = research.sources
                .filter { it.state == SrcState.USEFUL || it.state == SrcState.IRRELEVANT }
                .map { it.n }.toSet()
            val passages = withContext(Dispatchers.IO) { passagesFor(research, q, usable) }
            // When no passage matches, a fixed reply is given and the model is not called.
            val ans = if (passages.isEmpty()) {
                "Tidak ada bagian sumber yang membahas itu. Mulai riset baru untuk mencarinya di web."
            } else {
                val raw = ai.generate(ResearchPrompts.followUp(research.question, q, passages),
                    maxTokens = 450, temperature = 0.2, onPartial = { a -> _state.update { it.copy(answer = a) } })
                // Keep only the citations that actually exist among the passages.
                ResearchText.cleanCitations(raw, passages.map { it.first }.toSet())
            }
            // Appended to whichever research is current at this moment, and that same research is
            // then saved.
            update { it.copy(followUps = it.followUps + FollowUp(q, ans)) }
            val current = _state.value.current
            if (current != null) {
                withContext(Dispatchers.IO) { store.save(current) }
            }
        } catch (e: Exception) {
            // Cancellation is rethrown so the job ends as cancelled and not with an error message.
            if (e is CancellationException) throw e
            _state.update { it.copy(error = "Gagal menjawab: ${e.message}") }
        } finally {
            // Clears the streaming fields on success, on error and on cancel alike.
            _state.update { it.copy(asking = "", answer = "") }
        }
    }

    private fun passagesFor(
        research: Research, q: String, usable: Set<Int>,
    ): List<Pair<Int, String>> {
        val texts = store.texts(research.id).filterKeys { it in usable }
        // Returns up to 4 passages taken from the saved texts of the usable sources.
        return ResearchText.passages(texts, q, 4)
    }

    override fun onCleared() {
        // Cancels the job before tearing down the browser and the model it may still be using.
        job?.cancel()
        browser.destroy()
        ai.release()
        super.onCleared()
    }
}
