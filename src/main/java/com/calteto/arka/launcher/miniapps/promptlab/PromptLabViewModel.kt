/*
 * Runs a prompt-template lab screen from one LabState flow that holds the template list, the
 * current screen, the editor draft and a streaming run's output. Templates and each template's
 * last input values are kept in TemplateStore, and every list change is saved there before the
 * state is updated. On creation the view model loads a downloaded model into an engine acquired
 * from EngineHub, and onCleared releases it. A run streams tokens from a one-shot conversation,
 * and an epoch counter tags each run so callbacks from a stopped or replaced run are dropped.
 */
package com.calteto.arka.launcher.miniapps.promptlab

import android.app.Application
import android.os.SystemClock
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.google.ai.edge.litertlm.Conversation
import com.google.ai.edge.litertlm.SamplerConfig
import com.calteto.arka.ArkaSettings
import com.calteto.arka.EngineHub
import com.calteto.arka.ModelCatalog
import com.calteto.arka.ModelDownloader
import com.calteto.arka.OWNER_MINI_APP
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

class PromptLabViewModel(app: Application) : AndroidViewModel(app) {

    private val context = app.applicationContext
    private val settings = ArkaSettings(context)
    private val store = TemplateStore(context)
    /**
     * This engine is acquired once per view model and must be released in onCleared.
     */
    private val engine = EngineHub.acquire(context)

    private val _state = MutableStateFlow(
        LabState(templates = store.load()),
    )
    val state: StateFlow<LabState> = _state

    /**
     * Each run captures ++epoch as its ticket. stop() also increments it, so callbacks and late
     * stream results from older runs fail the ticket check.
     */
    @Volatile private var epoch = 0
    @Volatile private var conversation: Conversation? = null

    init {
        ensureModel()
    }

    // Model AKTIF = model yang dipilih user. Self-heal bila file-nya hilang
    // → pakai yang masih ada, atau minta pilih.
    private fun ensureModel() {
        // The saved choice wins only while its file is downloaded. Otherwise the first downloaded
        // catalog entry is used, and NO_MODEL is shown if there is none.
        var model = ModelCatalog.byId(settings.modelId)
        if (model == null || !ModelDownloader.isDownloaded(context, model)) {
            model = ModelCatalog.ALL.firstOrNull { ModelDownloader.isDownloaded(context, it) }
        }
        if (model == null) {
            _state.update { it.copy(phase = LabPhase.NO_MODEL) }
            return
        }
        // If the engine reports it is loaded, it is reused as it stands, whichever model it holds.
        if (engine.isLoaded) {
            _state.update { it.copy(phase = LabPhase.READY, modelLabel = label()) }
            return
        }
        val m = model
        _state.update { it.copy(phase = LabPhase.LOADING, modelLabel = m.name) }
        viewModelScope.launch(Dispatchers.Default) {
            try {
                // The load runs on Dispatchers.Default with an empty system prompt and no tools,
                // tagged with the mini-app owner.
                engine.load(m, systemPrompt = "", tools = emptyList(), cpuOnly = settings.cpuOnly, owner = OWNER_MINI_APP)
                _state.update { it.copy(phase = LabPhase.READY, modelLabel = label()) }
            } catch (e: Exception) {
                // A failed load still ends in READY, with an error. run() then finds the engine
                // unloaded and calls ensureModel again.
                _state.update { it.copy(phase = LabPhase.READY, error = "Gagal memuat model: ${e.message}") }
            }
        }
    }

    private fun label(): String {
        val m = engine.loadedModel
        // The name falls back to "Gemma" when the engine has no loaded model.
        return "${m?.name ?: "Gemma"} · ${engine.backendName}"
    }

    // ── Navigasi ────────────────────────────────────────────────────────────
    fun openRun(id: String) {
        val tpl = _state.value.templates.firstOrNull { it.id == id } ?: return
        // Any active stream is stopped before a different template is shown.
        stop()
        _state.update {
            // Stored last values override defaults because the right side of map + wins: defaults
            // {tone=formal} plus last {tone=casual} gives tone=casual.
            it.copy(
                screen = LabScreen.RUN,
                current = tpl,
                values = TemplateEngine.defaults(tpl.params) + store.lastValues(tpl),
                output = "",
                error = "",
                firstTokenMs = 0L,
            )
        }
    }

    /** null → template BARU (kosong). */
    fun openEditor(id: String?) {
        val found = if (id == null) null else _state.value.templates.firstOrNull { it.id == id }
        // A missing or null id gives a blank template with a fresh UUID. draftOriginal records the
        // draft's starting point.
        val tpl = found
            ?: PromptTemplate(id = UUID.randomUUID().toString(), title = "", body = "", params = emptyList())
        _state.update {
            it.copy(
                screen = LabScreen.EDIT,
                draft = tpl,
                draftIsNew = found == null,
                draftOriginal = tpl,
                confirmDiscard = false,
            )
        }
    }

    /** Back system/toolbar. true = sudah ditangani di dalam. */
    fun back(): Boolean {
        val s = _state.value
        when (s.screen) {
            LabScreen.LIST -> return false
            LabScreen.RUN -> {
                stop()
                _state.update { it.copy(screen = LabScreen.LIST, current = null) }
                return true
            }
            LabScreen.EDIT -> {
                // With unsaved changes, the first back press only asks for confirmation, and a
                // second press discards.
                if (s.draftDirty && !s.confirmDiscard) {
                    _state.update { it.copy(confirmDiscard = true) }
                } else {
                    discardDraft()
                }
                return true
            }
        }
    }

    fun discardDraft() {
        val s = _state.value
        // New drafts return to the list. Edits of the template open in RUN return to RUN, and all
        // other edits return to the list.
        val dest = if (s.draftIsNew) LabScreen.LIST else if (s.current?.id == s.draft?.id) LabScreen.RUN else LabScreen.LIST
        _state.update { it.copy(screen = dest, draft = null, draftOriginal = null, confirmDiscard = false) }
    }

    fun keepEditing() = _state.update { it.copy(confirmDiscard = false) }

    // ── Daftar ─────────────────────────────────────────────────────────────
    fun setQuery(q: String) = _state.update { it.copy(query = q) }

    /** Tampilkan ulang contoh bawaan yang entah kenapa hilang (global di daftar). */
    fun restoreExamples() {
        val current = _state.value.templates
        val have = current.map { it.id }.toSet()
        // Built-ins are matched by id only, so edited built-ins stay as they are, and missing ones
        // are appended at the end.
        val missing = BuiltInTemplates.ALL.filter { it.id !in have }
        val merged = current + missing
        store.save(merged)
        _state.update { it.copy(templates = merged) }
    }

    fun hasMissingExamples(): Boolean =
        BuiltInTemplates.ALL.any { b -> _state.value.templates.none { it.id == b.id } }

    // ── Editor ─────────────────────────────────────────────────────────────
    fun editDraft(f: (PromptTemplate) -> PromptTemplate) =
        _state.update { s -> s.copy(draft = s.draft?.let(f)) }

    /**
     * The params are re-synced from the body on every edit, so they follow the placeholders in the
     * text.
     */
    fun setDraftBody(body: String) = editDraft { d ->
        d.copy(body = body, params = TemplateEngine.sync(body, d.params))
    }

    fun editParam(key: String, f: (ParamSpec) -> ParamSpec) = editDraft { d ->
        d.copy(params = d.params.map { if (it.key == key) f(it) else it })
    }

    fun canSave(d: PromptTemplate?): Boolean =
        d != null && d.title.isNotBlank() && d.body.isNotBlank()

    fun saveDraft() {
        val d = _state.value.draft ?: return
        if (!canSave(d)) return
        // Only title and description are trimmed, and the body is kept verbatim.
        val saved = d.copy(title = d.title.trim(), description = d.description.trim())
        // An existing id is replaced in place, and a new template is put first.
        val list = _state.value.templates.let { all ->
            if (all.any { it.id == saved.id }) all.map { if (it.id == saved.id) saved else it } else listOf(saved) + all
        }
        store.save(list)
        _state.update { it.copy(templates = list, draft = null, draftOriginal = null, confirmDiscard = false) }
        // Selesai disimpan → langsung bisa DIJALANKAN.
        openRun(saved.id)
    }

    fun duplicate(id: String) {
        val src = _state.value.templates.firstOrNull { it.id == id } ?: return
        val copy = src.copy(id = UUID.randomUUID().toString(), title = "${src.title} (salinan)")
        // The copy is inserted directly after its source.
        val list = _state.value.templates.flatMap { if (it.id == id) listOf(it, copy) else listOf(it) }
        store.save(list)
        _state.update { it.copy(templates = list) }
    }

    fun delete(id: String) {
        val list = _state.value.templates.filterNot { it.id == id }
        store.save(list)
        // The stored input values for the id are dropped too, and every view of it is closed back
        // to the list.
        store.forgetValues(id)
        _state.update {
            it.copy(
                screen = LabScreen.LIST,
                templates = list,
                current = null,
                draft = null,
                draftOriginal = null,
                confirmDiscard = false,
            )
        }
    }

    // ── Run ────────────────────────────────────────────────────────────────
    fun setValue(key: String, v: String) = _state.update { it.copy(values = it.values + (key to v)) }

    /**
     * Values reset to the param defaults, or to an empty map when no template is open.
     */
    fun clearValues() = _state.update { s ->
        s.copy(values = s.current?.let { TemplateEngine.defaults(it.params) } ?: emptyMap(), output = "", error = "")
    }

    /** Pratinjau prompt final. */
    fun rendered(): String {
        val s = _state.value
        return s.current?.let { TemplateEngine.render(it.body, s.values) } ?: ""
    }

    fun run() {
        val s = _state.value
        val tpl = s.current ?: return
        // A run needs no run in progress, a READY phase and every param the engine reports as
        // missing to be filled.
        if (s.running || s.phase != LabPhase.READY) return
        if (TemplateEngine.missing(tpl.params, s.values).isNotEmpty()) return
        // When the engine is unloaded, for example after a failed load, this retries the load
        // instead of running.
        if (!engine.isLoaded) {
            ensureModel()
            return
        }

        val stable = TemplateEngine.render(tpl.body, s.values)
        // Inputs and lastUsed are saved before the stream starts, so they persist even if the run
        // fails.
        store.saveValues(tpl, s.values) // mengingat nilai terakhir, buang JAWABAN
        val used = tpl.copy(lastUsed = System.currentTimeMillis())
        val list = s.templates.map { if (it.id == tpl.id) used else it }
        store.save(list)
        _state.update { it.copy(templates = list, current = used) }

        val ticket = ++epoch
        // tokensPerSec is reset to 0, so the previous run's rate is not shown.
        _state.update { it.copy(output = "", running = true, error = "", firstTokenMs = 0L, tokensPerSec = 0f) }
        val start = SystemClock.elapsedRealtime()
        var firstAt = 0L
        viewModelScope.launch(Dispatchers.Default) {
            // This is assigned on the background thread once the stream call returns. stop()
            // cancels whichever conversation is held at that moment; one that returns after a
            // stop is cancelled here.
            val conv = engine.oneShotStream(
                prompt = stable,
                sampler = SamplerConfig(40, 0.95, tpl.temperature.toDouble()),
                maxOutputTokens = tpl.maxTokens,
                onToken = { text ->
                    if (ticket == epoch) {
                        val t = SystemClock.elapsedRealtime()
                        // firstAt marks the first token, and firstTokenMs is measured from the
                        // start of the call.
                        if (firstAt == 0L) firstAt = t
                        _state.update { cur ->
                            val out = cur.output + text
                            val sec = (t - firstAt) / 1000f
                            // Tokens are estimated as characters ÷ 3 once more than 0.5 s has
                            // passed. For example, 300 chars after 2 s gives 100 ÷ 2 = 50 tok/s.
                            val tps = if (sec > 0.5f) (out.length / 3f) / sec else cur.tokensPerSec
                            cur.copy(output = out, firstTokenMs = firstAt - start, tokensPerSec = tps)
                        }
                    }
                },
                onDone = {
                    if (ticket == epoch) _state.update { it.copy(running = false, output = it.output.trim()) }
                },
                onError = { msg -> if (ticket == epoch) _state.update { it.copy(running = false, error = msg) } },
            )
            if (ticket == epoch) conversation = conv
            if (ticket != epoch) engine.cancel(conv)
        }
    }

    fun stop() {
        // The epoch is bumped before cancelling, so any token that lands during cancellation is
        // already ignored.
        epoch++
        engine.cancel(conversation)
        conversation = null
        // Partial output stays visible, trimmed, after a stop.
        _state.update { it.copy(running = false, output = it.output.trim()) }
    }

    override fun onCleared() {
        stop()
        // stop() runs first, so no stream is left writing into state for an engine that is being
        // released.
        EngineHub.release(engine)
        super.onCleared()
    }
}
