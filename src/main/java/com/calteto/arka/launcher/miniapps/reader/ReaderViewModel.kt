/*
 * Drives the reader mini-app. It loads a downloaded on-device model, summarises pasted text or a
 * fetched link chunk by chunk, answers questions about a saved reading and reads the summary
 * aloud. Every action changes one MutableStateFlow of ReaderState by copying it. Long work runs in
 * a single job, so start, resummarize and ask return early while that job is active. Model output
 * streams through generate, which suspends on the engine's callbacks and records the stream handle
 * for cancel. Readings are saved through the store after each change, and onCleared hands the
 * engine and speaker back to their hubs.
 */
package com.calteto.arka.launcher.miniapps.reader

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.google.ai.edge.litertlm.Conversation
import com.google.ai.edge.litertlm.SamplerConfig
import com.calteto.arka.ArkaSettings
import com.calteto.arka.ArkaText
import com.calteto.arka.EngineHub
import com.calteto.arka.ModelCatalog
import com.calteto.arka.ModelDownloader
import com.calteto.arka.OWNER_MINI_APP
import com.calteto.arka.SUPERTONIC_BASE_SPEED
import com.calteto.arka.SpeakerHub
import com.calteto.arka.SupertonicModel
import com.calteto.arka.SupertonicSpeaker
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicInteger
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update

/**
 * Upper bound on chunks summarised per article; later chunks are dropped and the reading is
 * flagged truncated.
 */
private const val MAX_PARTS = 8

class ReaderViewModel(app: Application) : AndroidViewModel(app) {

    private val context: Context = app.applicationContext
    private val settings = ArkaSettings(context)
    private val store = ReadingStore(context)
    /**
     * Given back with EngineHub.release in onCleared; ensureModel checks isLoaded right away, so
     * the acquired engine may already hold a model.
     */
    private val engine = EngineHub.acquire(context)

    /**
     * Seeded with the readings loaded from the store at construction, so the list shows before any
     * model finishes loading.
     */
    private val _state = MutableStateFlow(ReaderState(readings = store.load()))
    val state: StateFlow<ReaderState> = _state

    /**
     * The one running summarise or ask job; start, resummarize and ask refuse to begin while it is
     * active, and cancel stops it.
     */
    private var job: Job? = null

    /**
     * Written by generate on the Default dispatcher and read by cancel from the caller's thread,
     * hence volatile.
     */
    @Volatile private var conversation: Conversation? = null

    /**
     * Created on the first toggleSpeak and reused after that; onCleared releases the listener only
     * when it exists.
     */
    private var speaker: SupertonicSpeaker? = null
    /**
     * Speech items still to finish; each non-aborted onDone decrements it.
     */
    private val pending = AtomicInteger(0)
    private val speakerListener = SpeakerHub.Listener(
        onReady = { ok, msg ->
            if (!ok) _state.update { it.copy(speaking = false, message = msg) }
        },
        onStart = {},
        onDone = { aborted ->
            if (!aborted && pending.decrementAndGet() <= 0) {
                // Example: a title and three points start pending at 4, so speaking clears only
                // after the fourth item ends; aborted items are not counted.
                _state.update { it.copy(speaking = false) }
            }
        },
    )

    init {
        // Runs at construction, so the phase leaves LOADING for NO_MODEL or READY without any call
        // from the UI.
        ensureModel()
    }

    private fun label(): String = "${engine.loadedModel?.name ?: "Gemma"} · ${engine.backendName}"

    private fun ensureModel() {
        // Prefers the model chosen in settings if it is downloaded, otherwise the first downloaded
        // model in catalog order.
        val wanted = ModelCatalog.byId(settings.modelId)?.takeIf { ModelDownloader.isDownloaded(context, it) }
            ?: ModelCatalog.ALL.firstOrNull { ModelDownloader.isDownloaded(context, it) }
        // With nothing downloaded the phase becomes NO_MODEL and no load is attempted.
        if (wanted == null) {
            _state.update { it.copy(phase = ReaderPhase.NO_MODEL) }
            return
        }
        // An engine that is already loaded is used as is, even if it holds a different model than
        // wanted; label reports the loaded one.
        if (engine.isLoaded) {
            _state.update { it.copy(phase = ReaderPhase.READY, modelName = label()) }
            return
        }
        // The state shows the wanted model's name until the load finishes and the real label
        // replaces it.
        _state.update { it.copy(phase = ReaderPhase.LOADING, modelName = wanted.name) }
        viewModelScope.launch(Dispatchers.Default) {
            try {
                engine.load(
                    model = wanted,
                    systemPrompt = "",
                    tools = emptyList(),
                    cpuOnly = settings.cpuOnly,
                    owner = OWNER_MINI_APP,
                )
                _state.update { it.copy(phase = ReaderPhase.READY, modelName = label()) }
            } catch (e: Exception) {
                // A failed load still sets READY, so start is not blocked by phase; it then fails
                // its isLoaded check and shows that error.
                _state.update { it.copy(phase = ReaderPhase.READY, error = "Gagal memuat model: ${e.message}") }
            }
        }
    }

    // ======================= One-shot generation =============================

    /** Runs one self-contained generation (no history), suspending until done. */
    private suspend fun generate(prompt: String, maxTokens: Int, onPartial: (String) -> Unit = {}): String =
        suspendCancellableCoroutine { cont ->
            val acc = StringBuilder()
            // Each chunk is appended to acc and the whole text so far goes to onPartial, so
            // callers show the growing reply. Resuming only while the continuation is active
            // ignores a done or error arriving after cancellation. Engine errors become
            // IllegalStateException with its message.
            val handle = engine.oneShotStream(
                prompt = prompt,
                sampler = SamplerConfig(topK = 40, topP = 0.9, temperature = 0.3),
                maxOutputTokens = maxTokens,
                onToken = { chunk ->
                    acc.append(chunk)
                    onPartial(acc.toString())
                },
                onDone = { if (cont.isActive) cont.resume(acc.toString().trim()) },
                onError = { err -> if (cont.isActive) cont.resumeWithException(IllegalStateException(err)) },
            )
            // Kept so cancel can stop the stream from outside this coroutine.
            conversation = handle
            // Cancelling the coroutine, as job.cancel does, also cancels the engine stream.
            cont.invokeOnCancellation { engine.cancel(handle) }
        }

    // ======================= Intents =========================================

    fun setInput(v: String) = _state.update { it.copy(input = v, error = "") }
    fun setLength(l: SummaryLength) = _state.update { it.copy(length = l) }
    fun setQuery(q: String) = _state.update { it.copy(query = q) }

    /** Puts shared text into the input and summarises it once the model is ready. */
    fun receiveShared(text: String) {
        // Blank shares are ignored; the open result is cleared so HOME shows the new text.
        if (text.isBlank()) return
        _state.update { it.copy(screen = ReaderScreen.HOME, input = text.trim(), current = null) }
        // Auto-start once the model is ready.
        viewModelScope.launch {
            // Suspends until the phase is READY, which returns at once if it already is.
            state.first { it.phase == ReaderPhase.READY }
            val s = _state.value
            // Starts only if the user has not left HOME or edited the input meanwhile.
            if (s.screen == ReaderScreen.HOME && s.input == text.trim()) start()
        }
    }

    fun start() {
        val s0 = _state.value
        val input = s0.input.trim()
        // Returns silently on empty input, a model not ready, or a job already running.
        if (input.isEmpty() || s0.phase != ReaderPhase.READY) return
        if (job?.isActive == true) return
        _state.update { it.copy(screen = ReaderScreen.WORK, status = "Menyiapkan…", progress = -1f, partial = "", error = "") }

        job = viewModelScope.launch(Dispatchers.Default) {
            try {
                // error throws IllegalStateException, which the generic catch below shows as the
                // error message.
                if (!engine.isLoaded) error("Model belum siap. Buka ARKA sekali lalu coba lagi.")
                // Input that is essentially one link is fetched; anything else is summarised as
                // given, titled by its first sentence.
                val url = linkIn(input)
                val article = if (url == null) {
                    Article(titleFor(input), input)
                } else {
                    _state.update { it.copy(status = "Mengambil artikel…") }
                    withContext(Dispatchers.IO) { ArticleFetcher.fetch(url) }
                }
                // Uses the length from the snapshot taken when start was called.
                val reading = summarize(article, url ?: "", s0.length)
                // The full list with the new reading first is saved; only the state copy is cut to
                // ReadingStore.MAX.
                val next = (listOf(reading) + _state.value.readings).also { store.save(it) }
                _state.update {
                    it.copy(screen = ReaderScreen.RESULT, input = "", current = reading, readings = next.take(ReadingStore.MAX), partial = "")
                }
            } catch (e: CancellationException) {
                // This catches java.util.concurrent's CancellationException, which kotlinx
                // coroutine cancellation uses on the JVM, so a cancelled job quietly returns HOME.
                _state.update { it.copy(screen = ReaderScreen.HOME, partial = "") }
            } catch (e: Exception) {
                // Any other failure, such as a fetch or engine error, returns HOME with its
                // message.
                _state.update { it.copy(screen = ReaderScreen.HOME, partial = "", error = e.message ?: "Gagal meringkas.") }
            }
        }
    }

    /** Map-reduce summarisation of one article. */
    private suspend fun summarize(article: Article, source: String, length: SummaryLength): Reading {
        // Example: an article split into 10 chunks keeps the first 8, makes 8 part calls plus one
        // final call, and is marked truncated.
        val chunks = TextChunker.chunks(article.text)
        val capped = chunks.take(MAX_PARTS)                // bound the number of model calls
        // A single chunk skips the per-part calls and its text goes straight to the final prompt.
        // With no chunks the else branch makes no calls and sends only the header line.
        val bullets: List<String> = if (capped.size == 1) {
            listOfNotNull(capped.firstOrNull())
        } else {
            val parts = mutableListOf<String>()
            capped.forEachIndexed { i, chunk ->
                _state.update { it.copy(status = "Membaca bagian ${i + 1} dari ${capped.size}…", progress = i / (capped.size + 1f), partial = "") }
                // Each part call is capped at 220 output tokens and streams into partial.
                val out = generate(ReaderPrompts.part(chunk, i + 1, capped.size), 220) { p -> _state.update { it.copy(partial = p) } }
                parts += SummaryParser.bullets(out)
            }
            // All part bullets merge into one block headed by the article title, so bullets holds
            // a single string.
            parts.map { "- $it" }.let { listOf("Catatan dari tiap bagian teks \"${article.title}\":\n${it.joinToString("\n")}") }
        }

        _state.update { it.copy(status = "Menyusun ringkasan…", progress = if (capped.size == 1) -1f else capped.size / (capped.size + 1f), partial = "") }
        val finalPrompt = ReaderPrompts.final(bullets.joinToString("\n"), length)
        // The token budget grows with the point count: 160 plus 60 per point, so a length of 5
        // points allows 460 tokens.
        val raw = generate(finalPrompt, maxTokens = 160 + length.points * 60) { p -> _state.update { it.copy(partial = p) } }
        val parsed = SummaryParser.parse(raw)

        // Points beyond the requested count are dropped. If parsing finds none, the whole cleaned
        // reply becomes the only point. The stored text is cut to 60,000 characters.
        return Reading(
            id = UUID.randomUUID().toString(),
            title = article.title.ifBlank { titleFor(article.text) },
            source = source,
            text = article.text.take(60_000),
            createdAt = System.currentTimeMillis(),
            points = parsed.points.take(length.points).ifEmpty { listOf(plainText(raw)) },
            terms = parsed.terms,
            truncated = chunks.size > capped.size,
        )
    }

    /**
     * Stops both the coroutine and the last stored stream handle, which is null before any
     * generation.
     */
    fun cancel() {
        job?.cancel()
        engine.cancel(conversation)
    }

    fun open(id: String) {
        // Unknown ids are ignored.
        val r = _state.value.readings.firstOrNull { it.id == id } ?: return
        // Clears any question and answer left over from another reading.
        _state.update { it.copy(screen = ReaderScreen.RESULT, current = r, answer = "", asked = "", question = "") }
    }

    fun delete(id: String) {
        val next = _state.value.readings.filterNot { it.id == id }
        store.save(next)
        // Speech stops, and the view returns HOME, only when the deleted reading is the open one.
        if (_state.value.current?.id == id) stopSpeaking()
        _state.update {
            it.copy(readings = next,
                current = if (it.current?.id == id) null else it.current,
                screen = if (it.current?.id == id) ReaderScreen.HOME else it.screen)
        }
    }

    /**
     * Returns true when it handled the press; HOME returns false. From WORK it only cancels, and
     * the job's cancellation handler picks the screen: HOME for start, RESULT for resummarize.
     */
    fun back(): Boolean = when (_state.value.screen) {
        ReaderScreen.HOME -> false
        ReaderScreen.WORK -> { cancel(); true }
        ReaderScreen.RESULT -> {
            stopSpeaking()
            // An ask job can still be running on RESULT, so it is cancelled before leaving.
            if (job?.isActive == true) cancel()
            _state.update { it.copy(screen = ReaderScreen.HOME, current = null, answer = "", asked = "") }
            true
        }
    }

    /** Re-summarise the open article at a different length. */
    fun resummarize(length: SummaryLength) {
        // Needs an open reading, a ready phase and no running job.
        val cur = _state.value.current ?: return
        if (_state.value.phase != ReaderPhase.READY) return
        if (job?.isActive == true) return
        stopSpeaking()
        _state.update { it.copy(screen = ReaderScreen.WORK, length = length, status = "Meringkas ulang…", progress = -1f, partial = "", error = "") }
        job = viewModelScope.launch(Dispatchers.Default) {
            try {
                if (!engine.isLoaded) error("Model belum siap. Buka ARKA sekali lalu coba lagi.")
                // Works from the stored, already-capped text. The id, title, source and question
                // history are kept, and only points, terms and truncated change.
                val reading = summarize(Article(cur.title, cur.text), cur.source, length)
                val updated = cur.copy(points = reading.points, terms = reading.terms,
                    truncated = reading.truncated)
                // Replaces the reading in place, keeping its position in the list.
                val next = _state.value.readings.map { if (it.id == cur.id) updated else it }
                store.save(next)
                _state.update { it.copy(screen = ReaderScreen.RESULT, current = updated, readings = next, partial = "") }
            } catch (e: CancellationException) {
                // Cancelling returns to RESULT with the unchanged reading, though the state keeps
                // the newly chosen length.
                _state.update { it.copy(screen = ReaderScreen.RESULT, partial = "") }
            } catch (e: Exception) {
                _state.update { it.copy(screen = ReaderScreen.RESULT, partial = "",
                    error = e.message ?: "Gagal meringkas ulang.") }
            }
        }
    }

    fun setQuestion(v: String) = _state.update { it.copy(question = v) }

    /** Ask a question about the open article, grounded in its text. */
    fun ask(text: String? = null) {
        val cur = _state.value.current ?: return
        // An explicit text argument takes precedence over the typed field, which is then left as
        // it was instead of being cleared.
        val q = (text ?: _state.value.question).trim()
        if (q.isEmpty() || job?.isActive == true) return
        _state.update { it.copy(asked = q, answer = "", question = if (text != null) it.question else "", error = "") }

        job = viewModelScope.launch(Dispatchers.Default) {
            try {
                // Only the excerpt that TextChunker.relevant picks for the question is sent to the
                // model.
                val excerpt = TextChunker.relevant(cur.text, q)
                val out = generate(ReaderPrompts.question(excerpt, q), 300) { p -> _state.update { it.copy(answer = p) } }
                // The answer is cleaned with plainText and appended to the reading's question
                // history.
                val updated = cur.copy(qa = cur.qa + QA(q, plainText(out)))
                val next = _state.value.readings.map { if (it.id == cur.id) updated else it }
                store.save(next)
                // asked and answer are cleared because the pair now lives in the reading's
                // history.
                _state.update { it.copy(current = updated, readings = next, asked = "", answer = "") }
            } catch (e: CancellationException) {
                _state.update { it.copy(asked = "", answer = "") }
            } catch (e: Exception) {
                _state.update { it.copy(asked = "", answer = "", error = e.message ?: "Gagal menjawab.") }
            }
        }
    }

    // ======================= Voice ===========================================

    fun toggleSpeak() {
        // Acts as a toggle: a call while speaking stops speech.
        if (_state.value.speaking) { stopSpeaking(); return }
        val cur = _state.value.current ?: return
        // Without installed voice files a message is shown and no speaker is acquired.
        if (!SupertonicModel.isInstalled(context)) {
            _state.update { it.copy(message = "Suara Supertonic belum terpasang. Pasang lewat pengaturan ARKA.") }
            return
        }
        val sp = speaker ?: SpeakerHub.acquire(SupertonicModel.dir(context), speakerListener).also { speaker = it }
        // Voice and speed are reread from settings on every call, with speed scaled by
        // SUPERTONIC_BASE_SPEED.
        sp.voice = settings.voice
        sp.speed = settings.speechRate * SUPERTONIC_BASE_SPEED

        // The title, ending in a full stop, comes first, then each point; every item is cleaned
        // for speech, and blank ones are dropped before counting.
        val items = (listOf("${cur.title}.") + cur.points)
            .map { ArkaText.cleanForSpeech(it) }
            .map { ArkaText.speechify(it) }
            .filter { it.isNotBlank() }
        // Set before enqueuing, so each onDone counts down from the full total.
        pending.set(items.size)
        _state.update { it.copy(speaking = true, message = "") }
        items.forEach { sp.enqueue(it) }
    }

    fun stopSpeaking() {
        pending.set(0)
        speaker?.stop()
        // Clears speaking directly, since onDone ignores aborted items and would not clear it.
        _state.update { it.copy(speaking = false) }
    }

    override fun onCleared() {
        // Stops generation and speech before handing the speaker listener and the engine back to
        // their hubs.
        cancel()
        stopSpeaking()
        if (speaker != null) SpeakerHub.release(speakerListener)
        EngineHub.release(engine)
        super.onCleared()
    }
}
