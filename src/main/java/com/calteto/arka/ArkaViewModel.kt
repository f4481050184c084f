/*
 * Runs an on-device voice assistant session on Android. It holds the UI state flow, loads a
 * language model through a shared engine, and sends each typed or spoken input down one path:
 * pending confirmation, mode command, direct handler, keyword routing, and finally a streamed LLM
 * generation. Streamed tokens grow a live reply message and are cut into sentences that are spoken
 * one by one. A turn closes only once generation has ended and speech is silent. Engine
 * maintenance (rebuild, warm-up, summarization) is chained through maintenanceJob, and new turns
 * wait on that chain. A turnEpoch counter makes callbacks from stopped or superseded turns do
 * nothing.
 */
package com.calteto.arka

import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.os.SystemClock
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.google.ai.edge.litertlm.Content
import com.google.ai.edge.litertlm.Contents
import com.google.ai.edge.litertlm.Message
import com.google.ai.edge.litertlm.ToolCall
import com.google.ai.edge.litertlm.ToolProvider
import com.google.ai.edge.litertlm.tool
import java.time.LocalDateTime
import java.util.Locale
import java.util.concurrent.atomic.AtomicLong
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Number of newest unsummarized messages kept out of a summary pass; a pass runs only when more
 * than this many are unsummarized.
 */
private const val KEEP_MESSAGES: Int = 6
/**
 * Listen errors in a row that are tolerated: errors one to four retry, and the fifth turns
 * hands-free off.
 */
private const val MAX_CONSECUTIVE_ERRORS: Int = 5
/**
 * A pending confirmation older than ten minutes is dropped, but only when send checks it; there is
 * no timer.
 */
private const val PENDING_TTL_MS: Long = 600_000L
/**
 * Count of non-tool messages replayed into a fresh engine session; tool messages between them are
 * not counted.
 */
private const val REPLAY_MESSAGES: Int = 12
/**
 * Summaries start at this fraction of the model's maxTokens, e.g. 8192 × 0.7 = 5734 estimated
 * tokens.
 */
private const val SUMMARY_TRIGGER: Float = 0.7f
private const val TAG: String = "ArkaViewModel"
/**
 * Fixed token estimate for the core tool schemas, added in contextTokens; WIDGET_TOOL_TOKENS is
 * added on top when widgets are enabled.
 */
private const val TOOL_DEFINITION_TOKENS: Int = 1400
/**
 * Length of the follow-up window after a wake acknowledgement or a finished turn, during which the
 * wake word is not required.
 */
private const val WAKE_FOLLOWUP_MS: Long = 10_000L
private const val WIDGET_TOOL_TOKENS: Int = 800

/**
 * Receives recognizer and speech callbacks through ArkaVoiceListener. The engine is acquired from
 * EngineHub at construction and released in onCleared.
 */
class ArkaViewModel(app: Application) : AndroidViewModel(app), ArkaVoiceListener {
    private val context: Context = app.applicationContext
    private val settings = ArkaSettings(context)
    private val store = ArkaStore(context)
    /**
     * The engine is shared through EngineHub, so its owner can differ from OWNER_ARKA; loadModel
     * and startTurn rebuild this conversation before using it in that case.
     */
    private val engine: GemmaEngine = EngineHub.acquire(context)
    private val voice = ArkaVoice(context, this)
    private val history = ArkaHistory(context)
    /**
     * Seeded from history.nextId so new ids continue after persisted ones. Messages and widgets
     * share this counter, so ids rise over time, which is what the convStartId comparisons rely
     * on.
     */
    private val idGen = AtomicLong(history.nextId)
    /**
     * Tool events become TOOL messages, and write requests that need approval become the pending
     * action.
     */
    private val arkaTools = ArkaTools(context, store,
        onEvent = { onToolEvent(it) },
        onConfirm = { onConfirmRequest(it) })
    private val arkaWidgets = ArkaWidgetTools(
        newId = { idGen.getAndIncrement() },
        onEvent = { onToolEvent(it) },
        onWidget = { onWidget(it) })
    /**
     * The two providers are combined by currentTools according to the widgets setting.
     */
    private val coreTools: ToolProvider = tool(arkaTools)
    private val widgetTools: ToolProvider = tool(ArkaWidgetTool(arkaWidgets))

    /**
     * Initial state comes from persisted settings and history, so a restart shows the previous
     * conversation and widgets.
     */
    private val _uiState = MutableStateFlow(
        ArkaUiState(
            wakeWord = settings.wakeWord,
            speechRate = settings.speechRate,
            ttsEngine = settings.ttsEngine,
            supertonicVoice = settings.voice,
            deviceRamGb = ModelCatalog.deviceRamGb(context),
            podcast = settings.podcast,
            podcastStyle = settings.podcastStyle,
            expressive = settings.expressive,
            messages = history.messages,
            widgets = history.widgets,
            widgetsEnabled = settings.widgets,
            cpuOnly = settings.cpuOnly
        )
    )
    val uiState: StateFlow<ArkaUiState> = _uiState.asStateFlow()

    /**
     * Holds streamed text that does not yet form a complete sentence; it is flushed when
     * generation is done.
     */
    private var sentenceBuffer = StringBuilder()
    /**
     * -1 means this turn has no live reply bubble yet; appendReply creates one on the first token.
     */
    private var currentReplyId = -1L
    private var relistenJob: Job? = null
    private var downloadJob: Job? = null
    private var supertonicJob: Job? = null
    /**
     * Raised by stop, send and onCleared. Coroutines and engine callbacks compare their captured
     * epoch with it and return when it has moved on.
     */
    private var turnEpoch = 0
    /**
     * True from the LLM branch of send until generation ends or errors. While true, typed input,
     * listening and choice picks are refused.
     */
    private var llmRunning = false
    private var turnStart = 0L
    private var firstTokenAt = 0L
    private var chunkCount = 0
    private var firstVoiceRecorded = false
    /**
     * elapsedRealtime deadline of the follow-up window; 0 means closed.
     */
    private var followUpUntil = 0L
    /**
     * Expression tags already spoken this turn, checked against promptConfig().maxExpressions.
     */
    private var expressionsUsed = 0

    /** Text put in front of the next user input. */
    var nextInputPrefix: String? = null
    /** A confirmed-write action awaiting a spoken yes/no. */
    private var pending: PendingAction? = null
    /**
     * Time the pending action arrived, used for the PENDING_TTL_MS check.
     */
    private var pendingAt = 0L
    /** One-shot instruction for the next turn (e.g. after a confirmation). */
    private var systemNote: String? = null
    /** Direct intent handler; skips the LLM for known commands. */
    var directHandler: ((String) -> DirectResult?)? = null
    /** Set while the current turn was routed to a direct tool (skips its tool-event bubbles). */
    @Volatile private var routedTool: String? = null

    /** Id of the first message replayed into the engine session. */
    private var convStartId = 0L
    /**
     * Tail of the maintenance chain; each new maintenance job joins the previous one.
     */
    private var maintenanceJob: Job? = null

    private var consecutiveErrors = 0

    /**
     * Voice settings are applied before voice.init. Supertonic is started only when its files are
     * installed. RAM is polled every two seconds for as long as viewModelScope lives.
     */
    init {
        voice.engine = settings.ttsEngine
        voice.supertonicVoice = settings.voice
        voice.speechRate = settings.speechRate
        voice.expressionsOn = promptConfig().expressionsOn
        voice.init()
        if (SupertonicModel.isInstalled(context)) loadSupertonic()
        refreshDownloaded()
        refreshMemory()
        viewModelScope.launch {
            while (isActive) { updateRam(); delay(2000) }
        }
    }

    /**
     * Specs of the active tools, used for leak detection and for invoking routed tools; the widget
     * tools are included only when widgets are enabled.
     */
    private fun toolSpecs(): List<ToolSpec> =
        ArkaLeak.registry(arkaTools, if (settings.widgets) arkaWidgets else null)

    private fun currentTools(): List<ToolProvider> =
        if (settings.widgets) listOf(coreTools, widgetTools) else listOf(coreTools)

    // --- Lifecycle & model management --------------------------------------

    fun activate() {
        // Runs only from BOOT. The model chosen is the saved one if downloaded, otherwise the
        // first downloaded model in catalog order; with none downloaded, setup opens.
        if (_uiState.value.phase != AppPhase.BOOT) return
        val model = ModelCatalog.byId(settings.modelId)
            ?.takeIf { ModelDownloader.isDownloaded(context, it) }
            ?: ModelCatalog.ALL.firstOrNull { ModelDownloader.isDownloaded(context, it) }
        if (model != null) loadModel(model)
        else _uiState.update { it.copy(phase = AppPhase.SETUP) }
    }

    fun openSetup() {
        // Any running turn or listening is stopped before setup opens.
        if (_uiState.value.status != ArkaStatus.IDLE) stop()
        _uiState.update { it.copy(phase = AppPhase.SETUP) }
    }

    /**
     * If the engine is loaded, return to READY; else load the selected model if it is on disk.
     * With neither, the phase stays SETUP.
     */
    fun closeSetup() {
        val s = _uiState.value
        when {
            engine.isLoaded -> _uiState.update { it.copy(phase = AppPhase.READY) }
            s.model != null && ModelDownloader.isDownloaded(context, s.model) -> loadModel(s.model)
        }
    }

    fun downloadModel(model: GemmaModel) {
        // Only one model download runs at a time; further calls return while it is active.
        if (downloadJob?.isActive == true) return
        // Progress starts at 0 of the model's expected size, and any earlier error is cleared.
        _uiState.update { it.copy(model = model, download = DownloadState(0L, model.sizeBytes, 0L), error = "") }
        downloadJob = viewModelScope.launch(Dispatchers.IO) {
            try {
                ModelDownloader.download(context, model) { received, total, bps ->
                    _uiState.update { it.copy(download = DownloadState(received, total, bps)) }
                }
                refreshDownloaded()
                _uiState.update { it.copy(download = null) }
                // Hops to Main so loadModel starts from the main thread, as it does when called
                // from the UI.
                launch(Dispatchers.Main) { loadModel(model) }
            } catch (ce: CancellationException) {
                _uiState.update { it.copy(download = null) }
            } catch (e: Exception) {
                Log.e(TAG, "download failed", e)
                _uiState.update { it.copy(download = null, error = "Unduhan gagal: ${e.message}") }
            }
        }
    }

    fun cancelDownload() { downloadJob?.cancel() }

    fun loadModel(model: GemmaModel) {
        // Same model already loaded: no reload. If another owner used the shared engine, Arka's
        // prompt and history are rebuilt into it.
        if (engine.loadedModel == model && engine.isLoaded) {
            if (engine.owner != OWNER_ARKA) rebuildConversation()
            _uiState.update { it.copy(phase = AppPhase.READY, model = model, contextMax = model.maxTokens) }
            return
        }
        // The choice is saved before loading, so activate picks it on the next start even if this
        // load fails.
        settings.modelId = model.id
        _uiState.update { it.copy(phase = AppPhase.LOADING, model = model, error = "") }
        viewModelScope.launch(Dispatchers.Default) {
            try {
                // Constrained decoding is read from settings on every load.
                engine.constrainedDecoding = settings.constrained
                // replayMessages also sets convStartId, so the contextTokens computed below
                // matches what was loaded.
                engine.load(model,
                    systemPrompt = systemPrompt(),
                    tools = currentTools(),
                    history = replayMessages(),
                    cpuOnly = settings.cpuOnly)
                // warmUp only queues work on the maintenance chain, so READY is set without
                // waiting for it.
                warmUp()
                _uiState.update {
                    it.copy(phase = AppPhase.READY,
                        metrics = it.metrics.copy(backend = engine.backendName),
                        contextTokens = contextTokens(),
                        contextMax = model.maxTokens)
                }
                // afterLoad lets a summary run when more than 12 messages are unsummarized, even
                // below the token threshold.
                launch(Dispatchers.Main) { maybeSummarize(afterLoad = true) }
            } catch (e: Exception) {
                Log.e(TAG, "load failed", e)
                // A failed load returns to SETUP with the error message.
                _uiState.update { it.copy(phase = AppPhase.SETUP, error = "Gagal memuat model: ${e.message}") }
            }
        }
    }

    private fun refreshDownloaded() {
        // Set of catalog ids whose files are on disk.
        val downloaded = ModelCatalog.ALL.filter { ModelDownloader.isDownloaded(context, it) }.map { it.id }.toSet()
        _uiState.update { it.copy(downloadedModels = downloaded) }
    }

    // --- Voice controls ------------------------------------------------------

    fun toggleHandsFree() {
        // Every toggle also resets the consecutive error count.
        val enabled = !_uiState.value.handsFree
        _uiState.update { it.copy(handsFree = enabled, notice = "") }
        consecutiveErrors = 0
        if (enabled) {
            // Listening starts now only when idle; otherwise finishTurn starts it through
            // relistenSoon, because hands-free is now on.
            if (_uiState.value.status == ArkaStatus.IDLE) listen()
        } else {
            // Turning off cancels a queued relisten, stops the recognizer, and clears the
            // listening indicators.
            relistenJob?.cancel()
            voice.stopListening()
            if (_uiState.value.status == ArkaStatus.LISTENING) setStatus(ArkaStatus.IDLE)
            _uiState.update { it.copy(waitingForWake = false, partial = "", micLevel = 0f) }
        }
    }

    fun setWakeWord(on: Boolean) {
        settings.wakeWord = on
        _uiState.update { it.copy(wakeWord = on) }
        // The follow-up window is closed so the new wake setting applies to the next utterance.
        followUpUntil = 0L
        updateWaitingForWake()
    }

    fun setSpeechRate(rate: Float) {
        settings.speechRate = rate
        voice.speechRate = rate
        _uiState.update { it.copy(speechRate = rate) }
    }

    fun setTtsEngine(engine: ArkaTtsEngine) {
        settings.ttsEngine = engine
        voice.engine = engine
        _uiState.update { it.copy(ttsEngine = engine) }
        // Choosing Supertonic starts a download only when it is not installed or has failed;
        // Downloading, Loading and Ready are left as they are.
        if (engine == ArkaTtsEngine.SUPERTONIC) {
            val st = _uiState.value.supertonicStatus
            if (st == SupertonicStatus.NotInstalled || st is SupertonicStatus.Failed) downloadSupertonic()
        }
    }

    fun setSupertonicVoice(name: String) {
        settings.voice = name
        voice.supertonicVoice = name
        _uiState.update { it.copy(supertonicVoice = name) }
    }

    // --- Chat / generation ---------------------------------------------------

    /** Sends text typed by the user. */
    fun sendTyped(text: String) {
        val t = text.trim()
        // Blank input, or input while a generation runs, is ignored.
        if (t.isEmpty() || llmRunning) return
        // A queued relisten is cancelled so the recognizer does not restart during this turn.
        relistenJob?.cancel()
        voice.stopListening()
        send(t)
    }

    fun stop() {
        // The epoch is raised first so token and done callbacks already queued for the old
        // generation are dropped.
        turnEpoch++
        if (llmRunning) engine.stop()
        llmRunning = false
        voice.stopSpeaking()
        sentenceBuffer.clear()
        // finishTurn persists messages, may summarize, and relistens when hands-free is on.
        finishTurn()
    }

    fun clearHistory() {
        // After clearing, the engine session is rebuilt so the model also forgets the old turns.
        stop()
        history.clear()
        pending = null
        systemNote = null
        _uiState.update {
            it.copy(
                messages = emptyList(),
                widgets = emptyList(),
                pendingAction = null,
                notice = "Riwayat percakapan dihapus")
        }
        rebuildConversation()
    }

    // --- Context management ---------------------------------------------------

    private fun promptConfig() = PromptConfig(
        podcast = settings.podcast,
        style = settings.podcastStyle,
        expressive = settings.expressive,
        summary = history.summary,
        widgets = settings.widgets)

    /**
     * The prompt depends on the stored memory and on promptConfig, which includes the current
     * summary.
     */
    private fun systemPrompt(): String =
        buildArkaSystemPrompt(store, promptConfig())

    /** Messages to replay into a fresh session. Sets [convStartId] so [contextTokens]
     *  measures exactly what will be loaded into the engine. */
    private fun replayMessages(): List<Message> {
        // Counting back from the end, the 13th non-tool message at index i sets cut = i + 1. That
        // keeps 12 non-tool messages plus the tool messages among them. With 12 or fewer non-tool
        // messages, cut stays 0 and everything is kept.
        val slice = history.replayable()
        // Keep the last 12 non-tool messages; tool results in between ride along.
        var cut = 0
        var kept = 0
        for (i in slice.indices.reversed()) {
            if (slice[i].role != ArkaRole.TOOL) kept++
            if (kept > REPLAY_MESSAGES) { cut = i + 1; break }
        }
        // Leading messages are dropped until a USER message, so the replay never opens with a
        // model or tool turn.
        val conversational = slice.drop(cut).dropWhile { it.role != ArkaRole.USER }
        // With nothing to replay, convStartId becomes the next id to be issued, so contextTokens
        // counts no existing message.
        convStartId = conversational.firstOrNull()?.id ?: idGen.get()
        return withoutFailures(conversational).flatMap { toLlmMessages(it) }
    }

    /**
     * Drops failed tool results and the ARKA message that follows a failure.
     */
    private fun withoutFailures(src: List<ArkaMessage>): List<ArkaMessage> {
        // Example: [USER, failed TOOL, ARKA, USER, ARKA] gives [USER, USER, ARKA]. Successful tool
        // messages are kept, and only the first ARKA after a failure is dropped.
        val out = ArrayList<ArkaMessage>()
        var lastWasFail = false
        for (m in src) {
            when {
                m.role == ArkaRole.TOOL && !m.ok -> lastWasFail = true
                m.role == ArkaRole.ARKA && lastWasFail -> lastWasFail = false
                else -> {
                    if (m.role == ArkaRole.USER) lastWasFail = false  // new intent resets
                    out += m
                }
            }
        }
        return out
    }

    private fun toLlmMessages(m: ArkaMessage): List<Message> = when (m.role) {
        // User text is capped at 800 characters per replayed message.
        ArkaRole.USER -> listOf(Message.user(m.text.take(800)))
        // Leaked tool-call text is removed and the rest capped at 800 characters; if nothing but
        // blanks remains, the message is skipped.
        ArkaRole.ARKA -> ArkaLeak.withoutLeaks(m.text, toolSpecs()).take(800).takeIf { it.isNotBlank() }
            ?.let { listOf(Message.model(it)) } ?: emptyList()
        ArkaRole.TOOL -> {
            // A trace that does not parse, such as the empty trace of an event without fn, replays
            // nothing.
            val j = runCatching { JSONObject(m.trace) }.getOrNull() ?: return emptyList()
            // Each capital letter becomes an underscore plus its lowercase form, e.g. listTasks
            // becomes list_tasks.
            val fn = j.optString("fn").replace(Regex("([A-Z])")) { "_${it.value.lowercase()}" }
            val argsMap = jsonToMap(j.optJSONObject("args"))
            val resultMap = jsonToMap(j.optJSONObject("result"))
            // One stored tool message becomes two engine messages: a model turn carrying the call,
            // then the tool's response.
            listOf(
                Message.model(
                    Contents.of(emptyList()),
                    listOf(ToolCall(fn, argsMap)),
                    emptyMap()
                ),
                Message.tool(Contents.of(listOf(Content.ToolResponse(fn, resultMap))))
            )
        }
        ArkaRole.SYSTEM -> emptyList()
    }

    /**
     * Nested objects become maps and arrays become lists, recursively; JSON null and missing
     * values become an empty string.
     */
    private fun jsonToMap(o: JSONObject?): Map<String, Any?> {
        if (o == null) return emptyMap()
        fun conv(v: Any?): Any = when (v) {
            is JSONObject -> jsonToMap(v)
            is JSONArray -> (0 until v.length()).map { i -> conv(v.opt(i)) }
            null, JSONObject.NULL -> ""
            else -> v
        }
        return o.keys().asSequence().associateWith { key -> conv(o.opt(key)) }
    }

    /**
     * Estimated tokens occupied: system prompt + conversational history.
     *
     * Only counts messages that will actually be replayed into the
     * engine session (id >= convStartId).
     */
    private fun contextTokens(): Int {
        // Estimate example: a 3000-character prompt, two 100-character messages and one tool
        // message give 3000 + 140 + 140 + 180 = 3460 characters. 3460 / 3 = 1153, plus 1400 gives
        // 2553 tokens, or 3353 with widgets. The messages are read from the UI state.
        val textChars = systemPrompt().length +
            _uiState.value.messages.filter { it.id >= convStartId && it.role != ArkaRole.SYSTEM }
            .sumOf { if (it.role == ArkaRole.TOOL) 180 else it.text.length + 40 }
        // Approximate budget for the tool schemas.
        val toolBudget = TOOL_DEFINITION_TOKENS + if (settings.widgets) WIDGET_TOOL_TOKENS else 0
        return textChars / 3 + toolBudget
    }

    /**
     * Drop the engine's context and re-send the prompt (after clear/summary), with the active tool sets.
     *
     * Rebuild di-chain ke rebuild sebelumnya (`prev.join()`) sehingga rebuild terbaru selalu jadi yang
     * terakhir mendarat.
     */
    private fun rebuildConversation() {
        // With no model loaded there is nothing to rebuild; loadModel passes the prompt and
        // history itself.
        if (!engine.isLoaded) return
        val prev = maintenanceJob
        maintenanceJob = viewModelScope.launch(Dispatchers.Default) {
            // Joining the previous job makes the rebuild queued last also finish last.
            prev?.join()  // rebuild berikutnya mendarat SESUDAH rebuild sebelumnya selesai
            try {
                engine.rebuild(systemPrompt(), replayMessages(), currentTools())
                // The estimate is refreshed after replayMessages has moved convStartId.
                _uiState.update { it.copy(contextTokens = contextTokens()) }
                warmNow()
            } catch (e: Exception) {
                Log.e(TAG, "rebuild failed", e)
                _uiState.update { it.copy(error = "Gagal menyiapkan percakapan: ${e.message}") }
            }
        }
    }

    /**
     * Pre-process the system prompt so the first reply has a low
     * time to first token.
     */
    private fun warmUp() {
        // Queued behind any maintenance already running, so it never overlaps a rebuild or
        // summary.
        if (!engine.isLoaded) return
        val prev = maintenanceJob
        maintenanceJob = viewModelScope.launch(Dispatchers.Default) {
            prev?.join()
            warmNow()
        }
    }

    /**
     * Warms the engine now, showing the warming status while it runs.
     */
    private fun warmNow() {
        // Blocks the calling thread; every caller runs it inside a Dispatchers.Default coroutine.
        _uiState.update { it.copy(warming = true) }
        val t0 = SystemClock.elapsedRealtime()
        try {
            engine.warmUp()
            Log.d(TAG, "Warm-up done in ${SystemClock.elapsedRealtime() - t0} ms")
            // Filler phrases are cached for speech only after a successful warm-up.
            voice.precache(ArkaText.fillers(settings.podcast)) // instant "oke", "hmm", …
        } catch (e: Exception) {
            // A failed warm-up is only logged; the warming flag is cleared in finally either way.
            Log.w(TAG, "Warm-up failed: ${e.message}")
        } finally {
            _uiState.update { it.copy(warming = false) }
        }
    }

    // --- Podcast / expression mode (app-wide setting) ---------------------------

    fun setPodcast(on: Boolean) {
        // Nothing happens when the mode is unchanged. Otherwise the filler cache and the
        // expression flag are refreshed, and the session is rebuilt because the prompt depends on
        // the mode.
        if (settings.podcast == on) return
        settings.podcast = on
        voice.precache(ArkaText.fillers(on))
        voice.expressionsOn = promptConfig().expressionsOn
        _uiState.update { it.copy(podcast = on) }
        rebuildConversation()
    }

    fun setPodcastStyle(style: PodcastStyle) {
        settings.podcastStyle = style
        _uiState.update { it.copy(podcastStyle = style) }
        // Style is part of the system prompt: rebuild so the next turn uses it
        // (mainly matters while podcast mode is on).
        if (settings.podcast) rebuildConversation()
    }

    fun setExpressive(on: Boolean) {
        // The expressive setting changes both the voice's expression handling and the system
        // prompt, so the session is rebuilt.
        settings.expressive = on
        voice.expressionsOn = promptConfig().expressionsOn
        _uiState.update { it.copy(expressive = on) }
        rebuildConversation()
    }

    // --- Widgets: state, persistence, interaction --------------------------------

    /** Adds a new widget at the top of the list. */
    private fun onWidget(w: ArkaWidget) {
        // Posted to viewModelScope, so the list changes on the main dispatcher whatever thread the
        // tool calls from.
        viewModelScope.launch {
            updateWidgets { list -> listOf(w) + list }
        }
    }

    private fun updateWidgets(f: (List<ArkaWidget>) -> List<ArkaWidget>) {
        // The newest widget goes first and the list is cut to MAX_WIDGETS, which drops the oldest.
        // Every change is persisted.
        val next = f(_uiState.value.widgets).take(MAX_WIDGETS)
        _uiState.update { it.copy(widgets = next) }
        history.setWidgets(next)
    }

    fun closeWidget(id: Long) = updateWidgets { l -> l.filter { it.id != id } }
    fun clearWidgets() = updateWidgets { emptyList() }

    fun toggleChecklistItem(id: Long, index: Int) = updateWidgets { l ->
        l.map { w ->
            if (w is ArkaWidget.Checklist && w.id == id) {
                // The item index is added to the done set if absent, or removed if present.
                w.copy(done = if (index in w.done) w.done - index else w.done + index)
            } else w
        }
    }

    fun pickChoice(id: Long, option: String) {
        // Picks are refused while the LLM runs, because sendTyped would drop the option text.
        if (llmRunning) return
        updateWidgets { l ->
            l.map { w ->
                if (w is ArkaWidget.Choices && w.id == id) w.copy(picked = option) else w
            }
        }
        // The chosen option is sent as if the user had typed it.
        sendTyped(option)
    }

    fun setCpuOnly(on: Boolean) {
        // Saved either way; with no model loaded, it takes effect at the next load.
        settings.cpuOnly = on
        _uiState.update { it.copy(cpuOnly = on) }
        val model = engine.loadedModel ?: return
        // The running turn is stopped, the engine closed off the main thread, and the same model
        // reloaded so the backend choice applies.
        stop()
        viewModelScope.launch(Dispatchers.Default) {
            engine.close()
            launch(Dispatchers.Main) { loadModel(model) }
        }
    }

    fun setWidgetsEnabled(on: Boolean) {
        settings.widgets = on
        _uiState.update { it.copy(widgetsEnabled = on) }
        rebuildConversation()
    }

    // --- Write confirmation ------------------------------------------------

    private fun onConfirmRequest(p: PendingAction) {
        // Posted to the main dispatcher so pending and its timestamp change on the same thread
        // that reads them in send.
        viewModelScope.launch {
            pending = p
            pendingAt = SystemClock.elapsedRealtime()
            _uiState.update { it.copy(pendingAction = p.description) }
        }
    }

    /** Confirm via button — same execution path as a spoken "ya". */
    fun confirmPending() {
        // Cleared before running, so a second tap or a spoken "ya" finds no pending action.
        val p = pending ?: return
        clearPending()
        viewModelScope.launch {
            // The write itself runs on Dispatchers.Default.
            val event = withContext(Dispatchers.Default) { p.run() }
            onToolEvent(event)
            val reply = if (event.ok) "Oke, sudah." else "Maaf, gagal: ${event.summary}"
            // The fixed reply bypasses the model, so this note tells it in the next turn what
            // happened.
            systemNote = "[Info sistem: pengguna menyetujui, aksi '${p.description}' " +
                if (event.ok) "sudah dijalankan dan berhasil.]" else "gagal: ${event.summary}.]"
            speakFixed(reply)
        }
    }

    fun cancelPending() {
        val p = pending ?: return
        clearPending()
        // The model learns of the cancellation through the same one-shot note.
        systemNote = "[Info sistem: pengguna membatalkan aksi '${p.description}'. Aksi tidak dijalankan.]"
        speakFixed("Baik, dibatalkan.")
    }

    private fun clearPending() {
        pending = null
        _uiState.update { it.copy(pendingAction = null) }
    }

    private fun speakFixed(text: String) {
        // Adds the reply and speaks it without the model. If nothing is speaking right after
        // speak, the turn closes here; otherwise onSpeakingDone closes it.
        addMessage(ArkaRole.ARKA, text, true)
        setStatus(ArkaStatus.SPEAKING)
        voice.speak(text)
        if (!voice.isSpeaking) finishTurn()
    }

    // --- Memory management from UI -------------------------------------------------

    fun forgetFact(f: ArkaFact) { store.forget(f.id); refreshMemory() }
    fun toggleTodo(t: ArkaTodo) { store.setTodoDone(t.id, !t.done); refreshMemory() }
    fun deleteTodo(t: ArkaTodo) { store.deleteTodo(t.id); refreshMemory() }
    fun dismissNotice() { _uiState.update { it.copy(notice = "") } }

    // --- ArkaVoiceListener ------------------------------------------------------------

    /** Downloads the Supertonic voice model, then loads it. */
    fun downloadSupertonic() {
        if (supertonicJob?.isActive == true) return
        _uiState.update { it.copy(supertonicStatus = SupertonicStatus.Downloading(0f)) }
        supertonicJob = viewModelScope.launch(Dispatchers.IO) {
            try {
                // Progress callbacks report a fraction; a failure sets Failed with the message.
                SupertonicModel.download(context) { f ->
                    _uiState.update { it.copy(supertonicStatus = SupertonicStatus.Downloading(f)) }
                }
                launch(Dispatchers.Main) { loadSupertonic() }
            } catch (e: Exception) {
                Log.e(TAG, "Supertonic download failed", e)
                _uiState.update {
                    it.copy(supertonicStatus = SupertonicStatus.Failed("Unduhan gagal: ${e.message}"))
                }
            }
        }
    }

    /** Initialize the engine on the fetched model (also called at startup). */
    private fun loadSupertonic() {
        _uiState.update { it.copy(supertonicStatus = SupertonicStatus.Loading) }
        // The status stays Loading until the voice calls onSupertonicReady.
        voice.startSupertonic(SupertonicModel.dir(context))
    }

    override fun onSupertonicReady(ok: Boolean, message: String) {
        _uiState.update {
            it.copy(
                supertonicStatus = if (ok) SupertonicStatus.Ready else SupertonicStatus.Failed(message),
                // Only a failure is surfaced as a notice.
                notice = if (ok) it.notice else message,
            )
        }
    }

    override fun onSpeechLevel(level: Float) {
        _uiState.update { it.copy(voiceLevel = level) }
    }

    private fun listen() {
        // A queued relisten is cancelled first. Nothing starts when hands-free is off or a
        // generation runs.
        relistenJob?.cancel()
        if (!_uiState.value.handsFree || llmRunning) return
        if (!voice.isRecognitionAvailable) {
            // No speech recognizer available: leave hands-free and say so.
            _uiState.update { it.copy(handsFree = false, notice = "Pengenal suara tidak tersedia di HP ini") }
            return
        }
        updateWaitingForWake()
        voice.startListening()
    }

    private fun relistenSoon(delayMs: Long = 300L) {
        relistenJob?.cancel()
        // State is checked again after the delay, since a turn may have started or hands-free been
        // switched off meanwhile.
        relistenJob = viewModelScope.launch {
            delay(delayMs)
            if (_uiState.value.handsFree && !llmRunning) listen()
        }
    }

    private fun updateWaitingForWake() {
        // The wake word is needed only when it is enabled and the follow-up window has passed.
        val waiting = _uiState.value.wakeWord && SystemClock.elapsedRealtime() >= followUpUntil
        _uiState.update { it.copy(waitingForWake = waiting) }
    }

    override fun onListeningStarted() {
        // Status does not change to LISTENING while a generation runs.
        if (!llmRunning) setStatus(ArkaStatus.LISTENING)
    }

    override fun onPartialTranscript(text: String) {
        _uiState.update { it.copy(partial = text) }
    }

    override fun onLevel(level: Float) {
        _uiState.update { it.copy(micLevel = level) }
    }

    override fun onFinalTranscript(text: String) {
        _uiState.update { it.copy(partial = "", micLevel = 0f) }
        // Any final transcript resets the error count, even one that is then ignored.
        consecutiveErrors = 0
        if (!_uiState.value.handsFree || llmRunning) return
        // A blank result just returns to idle and listens again.
        if (text.isBlank()) { setStatus(ArkaStatus.IDLE); relistenSoon(); return }
        // The decision uses the text, the wake setting, the current time and the follow-up
        // deadline.
        val wake = ArkaText.decideWake(text, _uiState.value.wakeWord, SystemClock.elapsedRealtime(), followUpUntil)
        when (wake.action) {
            ArkaText.WakeAction.IGNORE -> { setStatus(ArkaStatus.IDLE); relistenSoon() }
            ArkaText.WakeAction.ACK -> {
                // The window opens so the request after the acknowledgement needs no wake word.
                // When speech ends, onSpeakingDone closes the turn and relistens.
                followUpUntil = SystemClock.elapsedRealtime() + WAKE_FOLLOWUP_MS
                updateWaitingForWake()
                setStatus(ArkaStatus.SPEAKING)
                voice.speakNow("Ya? Silakan.")
            }
            // The text returned with SEND is what gets sent.
            ArkaText.WakeAction.SEND -> send(wake.text)
        }
    }

    override fun onListenError(message: String, recoverable: Boolean) {
        _uiState.update { it.copy(partial = "", micLevel = 0f) }
        if (llmRunning) return
        setStatus(ArkaStatus.IDLE)
        // Retry recoverable errors a few times before giving up on hands-free.
        val errors = ++consecutiveErrors
        if (recoverable && errors < MAX_CONSECUTIVE_ERRORS) {
            if (_uiState.value.handsFree) relistenSoon(800)
        } else {
            _uiState.update { it.copy(handsFree = false, waitingForWake = false, notice = message) }
        }
    }

    // --- Internals --------------------------------------------------------------------

    private fun send(text: String) {
        // Order of handling: expiry, yes/no for a pending action, mode command, direct handler,
        // then the LLM.
        if (!engine.isLoaded) { _uiState.update { it.copy(notice = "Model belum siap") }; return }

        // A stale pending action is dropped before any yes/no matching.
        if (pending != null && SystemClock.elapsedRealtime() - pendingAt > PENDING_TTL_MS) clearPending()
        // A pending confirmation captures yes/no right away.
        if (pending != null) {
            // Only clear yes or no answers consume the input; other text continues with the action
            // still pending.
            if (ArkaText.isYes(text)) { addMessage(ArkaRole.USER, text, true); confirmPending(); return }
            if (ArkaText.isNo(text)) { addMessage(ArkaRole.USER, text, true); cancelPending(); return }
        }

        // Explicit podcast toggle: instant and app-wide, like flipping the switch.
        when (ArkaText.modeCommand(text)) {
            "podcast" -> if (!settings.podcast) {
                setPodcast(true)
                // Commands of six words or fewer get a fixed reply. Longer ones switch the mode
                // and continue, so the rest of the sentence is answered by the model.
                if (text.split(Regex("\\s+")).size <= 6) {
                    addMessage(ArkaRole.USER, text, true)
                    speakFixed(if (settings.podcastStyle == PodcastStyle.GUE)
                        "Oke, mode podcast nyala. Mau ngobrolin apa nih?"
                    else
                        "Oke, mode podcast nyala. Mau ngobrolin apa?")
                    return
                }
            }
            "normal" -> if (settings.podcast) {
                setPodcast(false)
                if (text.split(Regex("\\s+")).size <= 6) {
                    addMessage(ArkaRole.USER, text, true)
                    speakFixed("Baik, kembali ke mode normal.")
                    return
                }
            }
        }

        // Known commands are handled directly, without the LLM.
        directHandler?.invoke(text)?.let { direct ->
            addMessage(ArkaRole.USER, text, true)
            addMessage(ArkaRole.TOOL, direct.chip, direct.ok)
            speakFixed(direct.reply)
            return
        }

        addMessage(ArkaRole.USER, text, true)
        // From here on this is an LLM turn.
        llmRunning = true
        expressionsUsed = 0

        // Instant spoken filler while the model thinks, when one fits.
        ArkaText.filler(text, casual = settings.podcast, cold = _uiState.value.warming)?.let {
            // optional drops the filler while Supertonic is selected but not ready, rather than holding it.
            voice.speak(it, optional = true)
        }

        // New epoch: callbacks from any earlier generation stop counting.
        val epoch = ++turnEpoch
        sentenceBuffer = StringBuilder()
        currentReplyId = -1
        turnStart = SystemClock.elapsedRealtime()
        firstTokenAt = 0
        chunkCount = 0
        firstVoiceRecorded = false
        setStatus(ArkaStatus.THINKING)

        routedTool = null
        // The one-shot note and the routed tool result are joined by newlines, with a trailing
        // newline; with neither, the result is empty.
        val notes = buildList {
            systemNote?.let { add(it) }
            // Keyword router: fire the obvious tool directly so the model can
            // skip straight to the spoken answer in one generation.
            ArkaIntent.route(text)?.let { route -> runRouted(route)?.let { note -> add(note) } }
        }.joinToString("\n").let { if (it.isEmpty()) "" else "$it\n" }
        // The note is used once.
        systemNote = null

        val prefix = nextInputPrefix
            ?.let { "$it\n" }
            .orEmpty()
        nextInputPrefix = null
        // The model input is: notes, the bracketed current time, the optional prefix with its
        // newline, then the user's text.
        val stamped = "${notes}[${nowString()}] $prefix$text"
        // Reset so leak parsing is active again for this turn.
        recovering = false
        startTurn(stamped, epoch)
    }

    /**
     * Run the routed tool and return what to tell the model for this turn.
     * The result is pre-injected — the model only writes the spoken answer.
     */
    private fun runRouted(r: ArkaIntent.Route): String? {
        // An unknown tool or an exception returns null: no note is added, routedTool stays unset,
        // and the model handles the input alone.
        val spec = toolSpecs().firstOrNull { it.name == r.tool } ?: return null
        val result = runCatching { spec.invoke(r.args) }.getOrElse { return null }
        // Set only after a successful invocation, so this tool's own event bubble is hidden for
        // the turn.
        routedTool = r.tool
        Log.d(TAG, "Routed ${r.tool} ${r.args} -> $result")
        // Example: calculate with expression "2+3" and value 5 gives "2+3 = 5". Any result other
        // than "success" reports the error field.
        val fact = when {
            result["result"] != "success" -> "${r.tool} gagal: ${result["error"]}"
            r.tool == "calculate" -> "${r.args["expression"]} = ${result["value"]}"
            r.tool == "list_tasks" -> {
                val tasks = (result["tasks"] as? List<*>) ?: emptyList<Any>()
                if (tasks.isEmpty()) "tidak ada tugas (${r.args["status"]})"
                else "${tasks.size} tugas (${r.args["status"]}): ${tasks.joinToString("; ")}"
            }
            else -> result.toString()
        }
        return "[Info sistem: hasil ${r.tool} untuk pesan ini sudah ada: $fact. " +
            "Langsung sampaikan hasil ini dengan singkat. JANGAN memanggil tool apa pun pada giliran ini.]"
    }

    /** Runs one generation for [input] once pending maintenance is done. */
    private fun startTurn(input: String, epoch: Int) {
        // A rebuild is queued first when another owner used the engine. It is captured as prev
        // below, so the turn waits for it.
        if (engine.owner != OWNER_ARKA) rebuildConversation()
        val prev = maintenanceJob
        viewModelScope.launch(Dispatchers.Default) {
            prev?.join()
            // Re-checked after the join, because a stop during maintenance must cancel the turn.
            if (epoch != turnEpoch) return@launch
            engine.send(
                input,
                onToken = { chunk -> if (epoch == turnEpoch) onLlmPartial(chunk, done = false, epoch) },
                onDone = { if (epoch == turnEpoch) onLlmPartial("", done = true, epoch) },
                onError = { err -> if (epoch == turnEpoch) viewModelScope.launch { reportStartTurnError(err) } },
            )
        }
    }

    /** Engine menolak giliran. Laporkan error sebagai pesan sistem, lalu tutup giliran
     * bila tidak ada yang sedang bicara. */
    private fun reportStartTurnError(err: String) {
        // The error is shown as a SYSTEM message, which is left out of replay and of the context
        // estimate.
        addMessage(ArkaRole.SYSTEM, err, ok = true)
        llmRunning = false
        finishTurnIfSilent()
    }

    /**
     * Partial LLM → balon live + buffer kalimat untuk TTS. Selesai → deteksi leak tool-call di balasan,
     * pulihkan bila ada, baru finishTurnIfSilent.
     */
    private fun onLlmPartial(partial: String, done: Boolean, epoch: Int) {
        // Generation calls back on a background thread; the work is posted to viewModelScope so
        // buffer and state changes stay on the main thread. A stop or a newer turn after the post
        // drops it.
        viewModelScope.launch {
            // Checked again after posting, since a stop or a newer turn may have come in between.
            if (epoch != turnEpoch) return@launch
            if (partial.isNotEmpty()) {
                // First token time, used for throughput; first-voice timing uses turnStart.
                if (firstTokenAt == 0L) firstTokenAt = SystemClock.elapsedRealtime()
                // Each chunk counts as one token for the throughput estimate.
                chunkCount++
                appendReply(partial)
                sentenceBuffer.append(partial)
                // Complete sentences are spoken now, and the unfinished rest stays buffered for
                // the next chunk.
                val (sentences, rest) = ArkaText.takeSentences(sentenceBuffer.toString())
                sentenceBuffer = StringBuilder(rest)
                sentences.forEach { speakSentence(it) }
            }
            if (!done) return@launch
            // Full text of the live reply, as built up by appendReply.
            val full = _uiState.value.messages.firstOrNull { it.id == currentReplyId }?.text.orEmpty()
            // Sedang dalam pemulihan (recovering=true) → jangan parse leak lagi.
            val leaks = if (recovering) emptyList() else ArkaLeak.parse(full, toolSpecs())
            // On a leak the turn continues through recovery: no flush, and llmRunning stays true.
            if (leaks.isNotEmpty()) {
                recoverLeak(leaks)
                return@launch
            }
            // Whatever is left after the last sentence break is spoken as the final sentence.
            val left = sentenceBuffer.toString().trim()
            sentenceBuffer = StringBuilder()
            if (left.isNotEmpty()) speakSentence(left)
            llmRunning = false // turn LLM selesai
            // throughput — pakai chunkCount sbg perkiraan token, hanya bila durasi > 200ms.
            if (firstTokenAt > 0L && chunkCount > 1) {
                // Example: 40 chunks over 2 s after the first token give 20 tok/s. Runs with one
                // chunk or 0.2 s or less are skipped.
                val elapsedSec = (SystemClock.elapsedRealtime() - firstTokenAt) / 1000f
                if (elapsedSec > 0.2f) {
                    _uiState.update { it.copy(metrics = it.metrics.copy(tokensPerSec = chunkCount / elapsedSec)) }
                    Log.d(TAG, "Turn: first token after ${firstTokenAt - turnStart} ms, ${"%.1f".format(chunkCount / elapsedSec)} tok/s")
                }
            }
            // If speech is still playing, onSpeakingDone closes the turn later.
            finishTurnIfSilent()
        }
    }

    private fun speakSentence(raw: String) {
        // Sentences that look like leaked tool calls are silently skipped.
        if (isLeakedToolCall(raw)) return
        // Example: maxExpressions 3 with 2 used gives a budget of 1. The budget never goes below
        // 0.
        val budget = (promptConfig().maxExpressions - expressionsUsed).coerceAtLeast(0)
        val text = ArkaText.limitExpressions(raw, budget)
        // Counted on the trimmed text, so only the tags that are actually spoken use up budget.
        expressionsUsed += Regex("<\\s*(laugh|sigh|breath)", RegexOption.IGNORE_CASE).findAll(text).count()
        // The first spoken sentence moves the status from THINKING to SPEAKING.
        if (_uiState.value.status == ArkaStatus.THINKING) setStatus(ArkaStatus.SPEAKING)
        voice.speak(text)
    }

    /**
     * A sentence counts as leaked if it contains "<|", if it is only a word followed by braces, or
     * if ArkaLeak matches it against the tool specs.
     */
    private fun isLeakedToolCall(s: String): Boolean =
        s.contains("<|") || Regex("^\\s*\\w+\\{.*\\}\\s*$").matches(s) || ArkaLeak.isLeak(s, toolSpecs())

    /** Drops the leaked reply and runs the tool calls it contained instead. */
    private fun recoverLeak(calls: List<ArkaLeak.Call>) {
        Log.d(TAG, "Recovering leaked tool calls: $calls")
        // The leaked bubble is removed and the buffers reset. Tool specs are captured on the main
        // thread before the calls run on Dispatchers.Default.
        val replyId = currentReplyId
        _uiState.update { it.copy(messages = it.messages.filter { m -> m.id != replyId }) }
        currentReplyId = -1L
        sentenceBuffer = StringBuilder()
        setStatus(ArkaStatus.THINKING)
        val epoch = turnEpoch
        val specs = toolSpecs().associateBy { it.name }
        viewModelScope.launch(Dispatchers.Default) { recoverLeak(calls, epoch, specs) }
    }

    /** Jalankan sendiri tool yang tidak dieksekusi model, susun hasilnya, lalu suntikkan
     * hasil itu sebagai info sistem agar model menjawab ulang. Berhenti bila giliran
     * [epoch] sudah diganti giliran baru. */
    private suspend fun recoverLeak(
        calls: List<ArkaLeak.Call>,
        epoch: Int,
        specs: Map<String, ToolSpec>,
    ) {
        // Unknown tools are skipped and exceptions become an error map. A success with a value
        // reads "firstArg = value"; anything else is the tool name and its full result map.
        val answers = calls.mapNotNull { c ->
            val spec = specs[c.name] ?: return@mapNotNull null
            val r = runCatching { spec.invoke(c.args) }.getOrElse { mapOf("result" to "error", "error" to (it.message ?: "gagal")) }
            val value = r["value"]
            if (r["result"] == "success" && value != null) {
                val arg = c.args.values.firstOrNull().orEmpty()
                "$arg = $value"
            } else {
                "${c.name}: $r"
            }
        }
        // The results are dropped if the user stopped or started a new turn while the tools ran.
        if (epoch != turnEpoch) return
        // Keeps the follow-up reply from being parsed for leaks again; the next send resets it.
        recovering = true
        val notice = "[Info sistem: sistem sudah menjalankan tool untuk pertanyaan terakhir " +
            "pengguna. Hasil yang BENAR: ${answers.joinToString("; ")}. Jawab pertanyaan terakhir " +
            "pengguna memakai hasil ini persis, abaikan jawaban sebelumnya di percakapan. " +
            "Singkat, bahasa Indonesia, tanpa menyebut nama tool. Kalau hasilnya needs_confirmation, " +
            "tanyakan ya atau batal.]"
        // Restarts generation with the same epoch. currentReplyId is -1, so the new answer gets a
        // fresh bubble.
        withContext(Dispatchers.Main) { startTurn(notice, epoch) }
    }

    private fun appendReply(delta: String) {
        _uiState.update { state ->
            val messages = state.messages.toMutableList()
            // The first delta creates the bubble, with leading whitespace trimmed; later deltas
            // are appended to it.
            val i = messages.indexOfFirst { it.id == currentReplyId }
            if (i >= 0) {
                messages[i] = messages[i].copy(text = messages[i].text + delta)
            } else {
                currentReplyId = idGen.getAndIncrement()
                messages += ArkaMessage(currentReplyId, ArkaRole.ARKA, delta.trimStart())
            }
            state.copy(messages = messages)
        }
    }

    private fun onToolEvent(event: ArkaToolEvent) {
        // Hides the bubble of the tool send already ran for this turn.
        if (event.name == routedTool && llmRunning) return
        // Events without fn get an empty trace, which toLlmMessages skips at replay.
        val trace = if (event.fn.isEmpty()) "" else JSONObject()
            .put("fn", event.fn)
            .put("args", JSONObject(event.args))
            .put("result", JSONObject(event.result))
            .toString()
        // Chip text: tool name, a check or cross, then the summary.
        val line = "${event.name} ${if (event.ok) "✓" else "✗"} ${event.summary}"
        viewModelScope.launch {
            _uiState.update {
                it.copy(messages = it.messages +
                    ArkaMessage(idGen.getAndIncrement(), ArkaRole.TOOL, line, event.ok, trace))
            }
            refreshMemory()
        }
    }

    private fun nowString(): String {
        val n = LocalDateTime.now()
        // dayOfWeek.value runs from 1 for Monday, so index 0 is Monday; months map 1 to 12 onto
        // BULAN indices 0 to 11.
        val days = listOf("Senin", "Selasa", "Rabu", "Kamis", "Jumat", "Sabtu", "Minggu")
        // Locale.ROOT keeps ASCII digits; 9:05 prints as "09.05".
        return String.format(Locale.ROOT, "Waktu sekarang: %s, %d %s %d pukul %02d.%02d",
            days[n.dayOfWeek.value - 1], n.dayOfMonth, ArkaText.BULAN[n.monthValue - 1], n.year, n.hour, n.minute)
    }

    /**
     * True during the reply that follows a leak recovery.
     */
    private var recovering = false

    private fun finishTurnIfSilent() {
        // Called when generation ends and when speech ends; whichever comes last closes the turn.
        if (!llmRunning && !voice.isSpeaking) finishTurn()
    }

    private fun finishTurn() {
        // Cleared so speech after the turn does not record a first-voice time.
        turnStart = 0
        // Messages are persisted at the end of every turn.
        history.setMessages(_uiState.value.messages)
        maybeSummarize(afterLoad = false)
        // Open the follow-up window: listen right away for "and another thing".
        if (_uiState.value.wakeWord) followUpUntil = SystemClock.elapsedRealtime() + WAKE_FOLLOWUP_MS
        // The follow-up window has just been set above, so the relisten below can take an
        // utterance without the wake word.
        setStatus(ArkaStatus.IDLE)
        if (_uiState.value.handsFree) relistenSoon(250)
    }

    /**
     * If the conversation approaches the context limit, summarize the oldest
     * messages: the engine produces the summary itself, saves it,
     * then the session is rebuilt with [summary] + recent messages.
     */
    private fun maybeSummarize(afterLoad: Boolean = false) {
        // Nothing happens without a loaded model.
        val lm = engine.loadedModel ?: return
        val tokens = contextTokens()
        _uiState.update { it.copy(contextTokens = tokens) }
        val unsummarized = history.unsummarized()
        Log.d(TAG, "Context ≈$tokens / ${lm.maxTokens} tokens " +
            "(summary at ${(lm.maxTokens * SUMMARY_TRIGGER).toInt()}), " +
            "${unsummarized.size} unsummarized")
        val threshold = lm.maxTokens * SUMMARY_TRIGGER
        // Due when the estimate reaches the threshold, or right after a load with more than 12
        // unsummarized messages.
        val due = (tokens >= threshold || (afterLoad && unsummarized.size > 12))
        // Not chained: while any maintenance runs, this pass is skipped, and the next finished
        // turn checks again.
        if (!due || maintenanceJob?.isActive == true) return
        if (unsummarized.size <= KEEP_MESSAGES) return
        // Example: 20 unsummarized messages give the oldest 14 to summarize and keep the newest 6.
        val old = unsummarized.dropLast(KEEP_MESSAGES)
        maintenanceJob = viewModelScope.launch(Dispatchers.Default) {
            _uiState.update { it.copy(summarizing = true) }
            try {
                val t0 = SystemClock.elapsedRealtime()
                // Each line is labelled Pengguna for USER and ARKA for every other role, with
                // display text capped at 600 characters.
                val transcript = old.joinToString("\n") {
                    "${if (it.role == ArkaRole.USER) "Pengguna" else "ARKA"}: " + ArkaText.displayText(it.text).take(600)
                }
                val prompt = buildString {
                    append("Ringkasan sebelumnya:\n")
                    append(history.summary.ifBlank { "(belum ada)" })
                    append("\n\nLanjutan percakapan:\n")
                    append(transcript)
                    append("\n\nTulis ringkasan baru yang menggabungkan keduanya dalam bahasa Indonesia, ")
                    append("maksimal 200 kata. ")
                    append("Pertahankan fakta penting tentang pengguna (nama, preferensi, proyek, keputusan, ")
                    append("angka, janji atau tugas) dan topik yang sedang dibahas. Tulis sebagai paragraf ")
                    append("biasa tanpa markdown.")
                }
                // The summary is generated by the engine in a separate one-shot call.
                val result = engine.oneShot(prompt)
                if (result.isNotBlank()) {
                    // The summary covers messages up to the last summarized id. The rebuild then
                    // puts it into the prompt through promptConfig.
                    history.applySummary(result, old.last().id)
                    engine.rebuild(systemPrompt(), replayMessages())
                    warmNow() // rebuild dropped the cache; warm it now, not on the first question
                    Log.d(TAG, "Summarized ${old.size} messages in " +
                        "${SystemClock.elapsedRealtime() - t0} ms; context ≈$tokens → ≈${contextTokens()}")
                }
            } catch (e: Exception) {
                Log.e(TAG, "summarize failed", e)
            } finally {
                // The flag is cleared and the estimate refreshed whether the summary succeeded or
                // not.
                _uiState.update { it.copy(summarizing = false, contextTokens = contextTokens()) }
            }
        }
    }

    private fun setStatus(status: ArkaStatus) {
        _uiState.update { it.copy(status = status) }
    }

    /**
     * Each message gets the next shared id, so messages keep their order by id.
     */
    private fun addMessage(role: ArkaRole, text: String, ok: Boolean = true) {
        _uiState.update {
            it.copy(messages = it.messages + ArkaMessage(idGen.getAndIncrement(), role, text, ok))
        }
    }

    private fun refreshMemory() {
        _uiState.update { it.copy(facts = store.facts(), todos = store.todos()) }
    }

    private fun updateRam() {
        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val mi = ActivityManager.MemoryInfo()
        am.getMemoryInfo(mi)
        // Example: 3 GB available of 8 GB gives 0.625 used. Total GB uses a divisor of 10^9.
        val used = 1f - mi.availMem.toFloat() / mi.totalMem
        _uiState.update {
            it.copy(metrics = it.metrics.copy(ramUsed = used, ramTotalGb = mi.totalMem / 1_000_000_000f))
        }
    }

    override fun onSpeakingStarted() {
        // Recorded once per turn and only while turnStart is set, giving the delay from send to
        // the first audible speech.
        if (!firstVoiceRecorded && turnStart > 0) {
            firstVoiceRecorded = true
            val ms = SystemClock.elapsedRealtime() - turnStart
            _uiState.update { it.copy(metrics = it.metrics.copy(firstVoiceMs = ms)) }
        }
        if (_uiState.value.status != ArkaStatus.SPEAKING) setStatus(ArkaStatus.SPEAKING)
    }

    override fun onSpeakingDone() {
        _uiState.update { it.copy(voiceLevel = 0f) }
        // If the filler ends before any reply token has arrived, the status goes back to THINKING.
        if (llmRunning && currentReplyId == -1L) setStatus(ArkaStatus.THINKING)
        finishTurnIfSilent()
    }

    override fun onTtsReady(ok: Boolean, message: String) {
        if (message.isNotEmpty()) _uiState.update { it.copy(notice = message) }
    }

    override fun onCleared() {
        // The epoch is raised so queued callbacks do nothing, then voice and engine are released.
        turnEpoch++
        voice.release()
        engine.stop()
        EngineHub.release(engine)
        super.onCleared()
    }
}
