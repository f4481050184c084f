package com.calteto.arka.launcher.miniapps.skills

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.google.ai.edge.litertlm.Conversation
import com.google.ai.edge.litertlm.tool
import com.calteto.arka.ArkaWidget
import com.calteto.arka.ArkaWidgetTools
import com.calteto.arka.launcher.miniapps.MiniAi
import com.calteto.arka.launcher.miniapps.ModelPhase
import com.calteto.arka.launcher.miniapps.mcp.CatalogServer
import com.calteto.arka.launcher.miniapps.mcp.McpCallRequest
import com.calteto.arka.launcher.miniapps.mcp.McpPermission
import com.calteto.arka.launcher.miniapps.mcp.McpServer
import com.calteto.arka.launcher.miniapps.mcp.McpStore
import com.calteto.arka.launcher.miniapps.mcp.McpWire
import com.calteto.arka.launcher.miniapps.mcp.OAuthBus
import com.calteto.arka.launcher.miniapps.mcp.OAuthReply
import com.calteto.arka.launcher.miniapps.mcp.OAuthSession
import com.calteto.arka.launcher.miniapps.reader.plainText
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

/**
 * Matching stops at whitespace, ')', ']', '>' and quotes, so links wrapped in Markdown or HTML end
 * cleanly.
 */
private val LINK = Regex("https?://[^\\s)\\]>\"']+")

/** Buang heading Markdown dan backtick, lalu rapatkan baris kosong berlebih. */
fun displayText(text: String): String =
    Regex("\\n{3,}").replace(plainText(Regex("(?m)^\\s*#{1,6}\\s*").replace(text, "").replace("`", "")), "\n\n").trim()

/** Hingga tiga tautan unik di [text], tanpa tanda baca penutup. */
fun linksIn(text: String): List<String> =
    LINK.findAll(text).map { it.value.trimEnd('.', ',', ';', ':') }.distinct().take(3).toList()

/**
 * Layar agen dengan [AgentMode.SKILLS] (Agent Skills) atau [AgentMode.MCP]
 * (MCP client).
 *
 * Keduanya memakai [MiniAi] (model sama) dan tool widget yang sama, tapi
 * "tool yang dipanggil model" berbeda:
 *  - [AgentMode.SKILLS] → [SkillTools] untuk skill aktif; petunjuk prompt lewat
 *    [AgentPrompt.skillHint].
 *  - [AgentMode.MCP] → tool server MCP lewat [McpTools]; tiap panggilan minta
 *    izin user lewat [McpPermission].
 *  - Event/widget BERSAMA ([onEvent] + [ArkaWidgetTools]); percakapan dibuat
 *    ulang saat himpunan skill/tool aktif berubah.
 *
 * [mode] dikunci di konstruktor.
 */
class SkillsViewModel(
    app: Application,
    private val mode: AgentMode,
) : AndroidViewModel(app) {

    internal val repo = SkillRepo(app.applicationContext)
    private val ai = MiniAi(app)
    /** Penyimpanan server MCP. */
    internal val mcpStore = McpStore(app.applicationContext)

    private val skillTools = SkillTools(app.applicationContext, repo, onEvent = ::onEvent)

    // ── Tool widget ──
    private val widgetIds = AtomicLong(System.currentTimeMillis())
    @Volatile private var turnHadWidget = false   // widget dibikin lewat tool → jangan fallback
    // Data hasil tool sepanjang satu giliran — sumber kartu fallback.
    private val turnData = java.util.concurrent.CopyOnWriteArrayList<AgentEvent.Data>()
    private val widgetTools = ArkaWidgetTools(

        newId = { widgetIds.incrementAndGet() },
        onEvent = { },
        onWidget = { w ->
            turnHadWidget = true
            _state.update { it.copy(chat = it.chat + ChatItem.Widget(w)) }
        },
    )

    // Tool MCP client. Izin lewat [askPermission]; hasil/daftar tool lewat
    // [onEvent] → chip/kartu.
    private val mcpTools = McpTools(mcpStore, askPermission = ::askPermission, onEvent = ::onEvent)
    /** Permintaan persetujuan yang sedang menunggu jawaban user (null = idle). */
    @Volatile private var pendingPermission: CompletableDeferred<McpPermission>? = null

    internal val _state = MutableStateFlow(SkillsState(mode = mode))
    val state: StateFlow<SkillsState> = _state

    // Percakapan aktif + himpunan skill/tool saat ia dibuat (build ulang kalau berubah).
    private var conversation: Conversation? = null
    private var builtFor: Set<String> = emptySet()
    private var job: Job? = null

    init {
        viewModelScope.launch(Dispatchers.IO) {
            // A failed builtin install is ignored so reload still shows whatever is on disk.
            try { repo.installBuiltins() } catch (_: Throwable) { }
            reload()
        }
        // Hasil OAuth dari browser diteruskan ke [finishLogin].
        viewModelScope.launch { OAuthBus.reply.collect(LoginReplyCollector(this@SkillsViewModel)) }

        // Muat model di thread background sambil layar tampil.
        viewModelScope.launch(Dispatchers.Default) {
            val phase = try {
                ai.ensureLoaded()
            } catch (e: Exception) {
                _state.update {
                    it.copy(error = "Gagal memuat model: ${e.message}")
                }
                ModelPhase.READY
            }
            // Runs after both success and failure, so the label and phase are always set once
            // loading ends.
            _state.update { it.copy(phase = phase, modelLabel = ai.label) }
        }
    }

    /**
     * Dipanggil tool MCP saat butuh izin: tampilkan permintaan, lalu tunggu
     * jawaban dari UI ([answerPermission]). Tanpa jawaban → DENY.
     */
    private fun askPermission(req: McpCallRequest): McpPermission {
        val d = CompletableDeferred<McpPermission>()
        // The deferred is stored before the dialog state is published, so an answer arriving as
        // soon as the dialog shows still finds it.
        pendingPermission = d
        _state.update { it.copy(permission = req) }
        // Blocks the calling tool thread until the UI completes the deferred. If await fails for
        // any reason, including cancellation, runCatching yields null and the answer falls back to
        // DENY.
        val answer = runBlocking { runCatching { awaitPermission(d) }.getOrNull() } ?: McpPermission.DENY
        pendingPermission = null
        // The server list is reloaded from the store after the answer.
        _state.update { it.copy(permission = null, mcp = mcpStore.load()) }
        return answer
    }

    /** User menjawab dialog izin MCP (dipanggil dari UI). */
    fun answerPermission(p: McpPermission) { pendingPermission?.complete(p) }

    internal fun reload() {
        _state.update {
            // Pertahankan entri yang sedang dilihat, segarkan dari disk.
            val cur = it.detail
            it.copy(
                skills = repo.all(),
                detail = cur?.let { s -> repo.find(s.name) },
                mcp = mcpStore.load(),
            )
        }
    }

    private fun onEvent(e: AgentEvent) {
        when (e) {
            is AgentEvent.Step -> _state.update {
                val chat = it.chat + ChatItem.Step(e.label, e.detail, e.ok)
                it.copy(chat = chat)
            }
            is AgentEvent.Data -> turnData.add(e)
            is AgentEvent.Picture -> _state.update {
                it.copy(chat = it.chat + ChatItem.Picture(e.bitmap))
            }
        }
    }

    fun setInput(v: String) = _state.update { it.copy(input = v) }

    fun send(text: String = _state.value.input) {
        val t = text.trim()
        val s = _state.value
        // Ignores blank input, a turn already running, or a model that is not READY.
        if (t.isEmpty() || s.running || s.phase != ModelPhase.READY) return
        _state.update {
            it.copy(
                input = "",
                running = true,
                partial = "",
                error = "",
                chat = it.chat + ChatItem.User(t),
            )
        }
        // Job disimpan supaya tombol Stop ([stop]) bisa membatalkannya.
        job = viewModelScope.launch(Dispatchers.Default) {
            // The CancellationException catch must stay above the Exception catch. It is a
            // subclass of IllegalStateException, so otherwise a Stop would show as an error.
            try {
                // Giliran baru: reset pelacak widget + buffer hasil tool.
                turnHadWidget = false
                turnData.clear()
                val convo = conversationFor()
                // Petunjuk prompt untuk skill / tool MCP yang aktif.
                val hint = if (mode == AgentMode.SKILLS)
                    AgentPrompt.skillHint(t, _state.value.active.map { it.name })
                else
                    AgentPrompt.mcpHint(t, mcpStore.activeTools().map { it.first.name to it.second.name })
                // The hint only goes to the model. The chat bubble keeps the user's text without
                // it.
                val input = if (hint != null) "$hint\n$t" else t
                // Streaming tampil supaya user lihat model bekerja.
                val reply = ai.send(convo, input) { p ->
                    _state.update { it.copy(partial = p) }
                }
                // Bersihkan sisa tag dari jawaban sebelum ditampilkan.
                val clean = plainText(reply)
                // Kartu fallback dari hasil tool kalau model tidak membuat widget;
                // teks mentah hasil tool hanya jadi kartu sumber di mode MCP.
                val grab: List<ChatItem> =
                    if (turnHadWidget) emptyList()
                    else turnData.mapNotNull { d ->
                        val w = ResultWidgets.from(d.title, d.value, widgetIds.incrementAndGet())
                        if (w != null) ChatItem.Widget(w)
                        else (d.value as? String)
                            ?.takeIf { mode == AgentMode.MCP && it.isNotBlank() }
                            ?.let { ChatItem.Source(d.title, displayText(it), linksIn(it)) }
                    }
                _state.update {
                    // A blank reply adds no agent bubble. If there is also no fallback card, a
                    // placeholder is added below.
                    val kept = clean.takeIf { f -> f.isNotBlank() }?.let { f -> ChatItem.Agent(f) }
                    it.copy(
                        running = false,
                        partial = "",
                        chat = it.chat + listOfNotNull(kept) + grab,
                    )
                }
                // Tidak ada jawaban & tanpa widget pun → tandai eksplisit.
                if (clean.isBlank() && grab.isEmpty() && !turnHadWidget) {
                    _state.update {
                        it.copy(chat = it.chat + ChatItem.Agent("(tidak ada jawaban)"))
                    }
                }
            } catch (e: CancellationException) {
                // STOP manual (lihat [stop]): bersihkan flag berjalan tanpa gelembung eror.
                _state.update { it.copy(running = false, partial = "") }
            } catch (e: Exception) {
                _state.update {
                    it.copy(running = false, partial = "", error = e.message ?: "Gagal menjalankan agen.")
                }
            }
        }
    }

    private fun conversationFor(): Conversation {
        val s = _state.value
        // Tool dikirim SEMPIT: mode SKILLS = skill aktif saja; mode MCP = tool MCP aktif saja.
        val activeMcp = mcpStore.activeTools()
        // In MCP mode only tool names form the set, not server names.
        val names = if (mode == AgentMode.SKILLS) s.active.map { it.name }.toSet()
            else activeMcp.map { it.second.name }.toSet()
        val convo = conversation
        // The conversation is reused only when the set of active skill or tool names is equal to
        // the one it was built for. Any change discards the old conversation and its model
        // context.
        if (convo != null && names == builtFor) return convo

        // The old conversation is dropped before building the new one. If ai.agent returns null
        // and this throws, conversation stays null, so the next call tries to build again.
        closeConversation()
        val (systemText, tools) = if (mode == AgentMode.SKILLS) {
            AgentPrompt.skills(s.active.map { it.doc }) to
                listOf(tool(skillTools), tool(widgetTools))
        } else {
            val system = AgentPrompt.mcp(activeMcp.map { McpWire.describe(it.second, it.first.name) })
            system to listOf(tool(mcpTools), tool(widgetTools))
        }
        val fresh = ai.agent(systemText, tools)
            ?: throw IllegalStateException("Model belum siap.")
        conversation = fresh
        // builtFor is only updated after a conversation was built successfully.
        builtFor = names
        return fresh
    }

    /** Tutup percakapan lama di thread background supaya UI tidak tertahan. */
    private fun closeConversation() {
        val old = conversation ?: return
        // The field is cleared before the close thread starts, so conversationFor never hands out
        // a conversation that is being closed. Close errors are swallowed.
        conversation = null
        Thread({ try { old.close() } catch (_: Throwable) {} }, "arka-agent-close").start()
    }

    /** Tutup kartu widget dari chat → hilang dari sesi. */
    fun closeWidget(id: Long) {
        _state.update { s ->
            s.copy(chat = s.chat.filterNot { (it as? ChatItem.Widget)?.widget?.id == id })
        }
    }

    /** Bersihkan semua kartu widget. */
    fun clearWidgets() {
        _state.update { s -> s.copy(chat = s.chat.filterNot { it is ChatItem.Widget }) }
    }

    private fun updateWidget(wid: Long, f: (ArkaWidget) -> ArkaWidget) {
        _state.update { s ->
            s.copy(chat = s.chat.map { ci ->
                if (ci is ChatItem.Widget && ci.widget.id == wid)
                    // Only the widget with the matching id is replaced with f's result. Other
                    // items are kept as they are.
                    ChatItem.Widget(f(ci.widget))
                else ci
            })
        }
    }

    /** Centang/hapus centang item checklist. */
    fun toggleChecklist(id: Long, index: Int) = updateWidget(id) { w ->
        if (w is ArkaWidget.Checklist)
            // Adds index if absent and removes it if present. For example, done {0, 2} with index
            // 2 gives {0}.
            w.copy(done = if (index in w.done) w.done - index else w.done + index)
        else w
    }

    /** Pilih chip → catat & kirim pilihan sebagai giliran user baru. */
    fun pickChoice(id: Long, option: String) {
        updateWidget(id) { w -> if (w is ArkaWidget.Choices) w.copy(picked = option) else w }
        // The selection is recorded even when send ignores the option because a turn is running.
        send(option)
    }

    /** Batalkan generasi & izin yang menggantung (tombol Stop). Pembatalan [job] ditangkap
     *  [send] sebagai [CancellationException], jadi tidak ada gelembung eror. */
    fun stop() {
        // Completes any waiting permission with DENY before cancelling the job, so a tool thread
        // blocked in askPermission returns. complete is a no-op if the user already answered.
        pendingPermission?.complete(McpPermission.DENY)
        job?.cancel()
        ai.cancel()
    }

    /** "Clear Conversation": hapus bubble layar + KONTEKS model (tutup percakapan
     *  → dibuat ulang dari nol saat send berikutnya). */
    fun clearChat() {
        // Stop first so no turn is still writing to the chat. Closing the conversation then forces
        // conversationFor to build a fresh one with empty context.
        stop()
        closeConversation()
        _state.update { it.copy(chat = emptyList(), partial = "", error = "") }
    }

    /** Pindah layar; bersihkan pemberitahuan & eror. */
    fun open(screen: SkillsScreen) = _state.update {
        it.copy(screen = screen, notice = "", error = "")
    }

    fun showDetail(skill: Skill) = _state.update {
        it.copy(screen = SkillsScreen.DETAIL, detail = skill, error = "")
    }

    fun setEnabled(skill: Skill, on: Boolean) {
        viewModelScope.launch(Dispatchers.IO) {
            repo.setEnabled(skill.name, on)
            reload()
        }
    }

    fun delete(skill: Skill) {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                repo.delete(skill.name)
                reload()
                _state.update {
                    it.copy(screen = SkillsScreen.LIBRARY, detail = null, notice = "Skill ${skill.name} dihapus.")
                }
            } catch (e: Exception) {
                _state.update { it.copy(error = e.message ?: "Gagal menghapus.") }
            }
        }
    }

    // ── Tambah skill ──
    fun setAddMode(m: AddMode) = _state.update { it.copy(addMode = m, error = "") }

    fun editAdd(f: SkillsState.() -> SkillsState) = _state.update(f)

    fun add() {
        val s = _state.value
        // addSkill receives the snapshot taken before adding was set to true.
        if (s.adding) return  // anti-dobel
        _state.update { it.copy(adding = true, error = "") }
        viewModelScope.launch(Dispatchers.IO) {
            addSkill(this@SkillsViewModel, s)
        }
    }

    /** Tombol kembali: true kalau ditangani dengan pindah layar. */
    fun back(): Boolean = when (_state.value.screen) {
        SkillsScreen.CHAT -> false
        SkillsScreen.LIBRARY -> { open(SkillsScreen.CHAT); true }
        SkillsScreen.DETAIL, SkillsScreen.ADD -> { open(SkillsScreen.LIBRARY); true }
        SkillsScreen.MCP_LIST -> { open(SkillsScreen.CHAT); true }
        SkillsScreen.MCP_ADD, SkillsScreen.MCP_DETAIL, SkillsScreen.MCP_BROWSE -> { open(SkillsScreen.MCP_LIST); true }
        SkillsScreen.SKILL_BROWSE -> { open(SkillsScreen.LIBRARY); true }
        SkillsScreen.MCP_INSTALL -> { open(SkillsScreen.MCP_BROWSE); true }
    }

    // ── MCP client ──
    fun showServer(id: String) = _state.update {
        it.copy(screen = SkillsScreen.MCP_DETAIL, notice = "", error = "", mcpDetailId = id)
    }

    fun addServer() {
        val s = _state.value
        val headers = if (s.mcpHeaderName.isBlank()) emptyMap()
            else mapOf(s.mcpHeaderName to s.mcpHeaderValue)
        connect(s.mcpName, s.mcpUrl, headers, catalogId = "")
    }

    /**
     * Sambungkan server MCP dan ambil tool-nya. [rawUrl] sudah ter-substitusi
     * (kalau dari katalog); [catalogId] dipakai kalau dari katalog. Dengan
     * [oauth] non-null, sambungan jalan walau status masih sibuk.
     */
    internal fun connect(
        name: String,
        rawUrl: String,
        headers: Map<String, String>,
        catalogId: String,
        oauth: OAuthSession? = null,
        replaceId: String = "",
    ) {
        // While busy, only a call carrying an OAuth session may continue, so finishing a login can
        // connect during the busy state the login set.
        if (_state.value.mcpBusy && oauth == null) return
        _state.update { it.copy(error = "", mcpBusy = true) }
        viewModelScope.launch(Dispatchers.IO) {
            connectServer(this@SkillsViewModel, rawUrl, name, headers, catalogId, oauth, replaceId)
        }
    }

    /** Jendela login sudah dibuka di browser. */
    fun oauthOpened() = _state.update { it.copy(oauthUrl = null) }

    /** User mengakhiri sesi login tanpa hasil. */
    fun cancelLogin() {
        OAuthBus.pending = null
        _state.update { it.copy(mcpBusy = false, oauthUrl = null, oauthWaiting = null) }
    }

    /** Tombol "Login lagi": sambungkan ulang server lewat login baru. */
    fun relogin(id: String) {
        val server = mcpStore.load().firstOrNull { it.id == id } ?: return
        _state.update { it.copy(mcpBusy = true, error = "", notice = "") }
        viewModelScope.launch(Dispatchers.IO, block = reloginTask(this@SkillsViewModel, server))
    }

    /**
     * Penyelesaian login dari callback OAuth: cocokkan state dengan sesi yang
     * menunggu, lalu tukar kode jadi token di background.
     */
    internal fun finishLogin(r: OAuthReply) {
        // A reply with no waiting session is ignored.
        val p = OAuthBus.pending ?: return  // tak ada sesi yang menunggu → abaikan
        OAuthBus.consume()  // sekali pakai
        // On a state mismatch the code is never exchanged, and only the error is shown.
        if (r.state != p.state) {
            // State beda = redirect dari login yang bukan milik sesi ini.
            _state.update {
                it.copy(oauthWaiting = null,
                    error = "Login tidak cocok (state berbeda). Coba lagi.")
            }
            return
        }
        OAuthBus.pending = null
        // A blank code means the login ended without a grant. The provider's error text is shown
        // when present.
        if (r.code.isBlank()) {
            val why = if (r.error.isNotBlank()) "Login dibatalkan: ${r.error}" else "Login dibatalkan."
            _state.update { it.copy(oauthWaiting = null, error = why) }
            return
        }
        _state.update { it.copy(mcpBusy = true, error = "") }
        viewModelScope.launch(Dispatchers.IO) { finishLoginSession(this@SkillsViewModel, p, r) }
    }

    /** Browser skill: buka layar katalog & muat daftarnya sekali. */
    fun openSkillBrowse() {
        _state.update { it.copy(screen = SkillsScreen.SKILL_BROWSE, notice = "", error = "") }
        // The catalog is loaded only while the list is empty, so an empty result is fetched again
        // on the next open.
        if (_state.value.skillCatalog.isEmpty()) loadSkillCatalog()
    }

    fun loadSkillCatalog() {
        if (_state.value.catalogLoading) return
        _state.update { it.copy(catalogLoading = true, error = "") }
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val cat = SkillCatalog.load()
                _state.update { it.copy(catalogLoading = false, skillCatalog = cat) }
            } catch (e: Exception) {
                _state.update {
                    it.copy(catalogLoading = false, error = e.message ?: "Katalog tidak bisa dibuka.")
                }
            }
        }
    }

    /** Pasang satu skill dari katalog lewat URL dasarnya. */
    fun installSkill(c: CatalogSkill) {
        if (_state.value.installing != null) return
        _state.update { it.copy(installing = c.name, notice = "", error = "") }
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val name = repo.addFromUrl(c.base)
                reload()
                _state.update {
                    it.copy(installing = null,
                        notice = "Skill $name terpasang dan aktif.")
                }
            } catch (e: Exception) {
                _state.update {
                    it.copy(installing = null,
                        error = e.message ?: "Gagal memasang skill.")
                }
            }
        }
    }

    // ── Browser MCP ──

    fun openMcpBrowse() = _state.update {
        it.copy(screen = SkillsScreen.MCP_BROWSE, notice = "", error = "")
    }

    fun setMcpQuery(q: String) = _state.update { it.copy(mcpQuery = q) }

    /** Cari server di registry (kueri kurang dari 2 huruf → hasil dikosongkan). */
    fun searchRegistry() {
        val q = _state.value.mcpQuery.trim()
        // The query is trimmed first, so " a " counts as one letter. It clears the results without
        // a search.
        if (q.length < 2) {
            _state.update { it.copy(mcpResults = emptyList()) }
            return
        }
        _state.update { it.copy(mcpSearching = true, error = "") }
        viewModelScope.launch(Dispatchers.IO, block = searchRegistryTask(this@SkillsViewModel, q))
    }

    /**
     * Pilih server dari registry/kurasi → buka layar instal (isi variabel lalu
     * sambungkan). Pra-isi variabel dengan defaultnya.
     */
    fun pickServer(c: CatalogServer) {
        _state.update {
            it.copy(screen = SkillsScreen.MCP_INSTALL, installTarget = c,
                installValues = (c.headers.map { h -> h.name to h.default } +
                    c.vars.map { v -> v.name to v.default }).toMap(),
                error = "", notice = "")
        }
    }

    fun setInstallValue(key: String, v: String) = _state.update {
        it.copy(installValues = it.installValues + (key to v))
    }

    /** Sambungkan server yang sedang dikonfigurasi (validasi isian wajib dulu). */
    fun installServer() {
        val s = _state.value
        val c = s.installTarget ?: return
        val missing = c.missing(s.installValues)
        if (missing.isNotEmpty()) {
            _state.update { it.copy(error = "Isi dulu: ${missing.joinToString()}") }
            return
        }
        connect(
            name = c.title,
            rawUrl = c.resolvedUrl(s.installValues),
            headers = c.resolvedHeaders(s.installValues),
            catalogId = c.id,
        )
    }

    /** Segarkan daftar tool server (sambungkan lagi, ambil tool baru). */
    fun refreshServer(id: String) {
        val server = _state.value.mcp.firstOrNull { it.id == id } ?: return
        _state.update { it.copy(mcpBusy = true, error = "", notice = "") }
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val tools = mcpStore.withClient(server) { it.listTools() }
                // Tools still present by name keep the user's enabled and alwaysAllow choices. New
                // tools take whatever listTools returned. Tools no longer listed disappear.
                mcpStore.update(id) { s ->
                    s.copy(tools = tools.map { t ->
                        s.tools.find { it.name == t.name }?.let {
                            t.copy(enabled = it.enabled, alwaysAllow = it.alwaysAllow)
                        } ?: t
                    })
                }
                reload()
                _state.update {
                    it.copy(mcpBusy = false, notice = "${tools.size} tool diperbarui.")
                }
            } catch (e: Exception) {
                _state.update { it.copy(mcpBusy = false, error = e.message ?: "Gagal memperbarui.") }
            }
        }
    }

    fun deleteServer(id: String) {
        viewModelScope.launch(Dispatchers.IO) {
            // Deletes by rewriting the whole stored list without the server with this id.
            mcpStore.save(mcpStore.load().filter { it.id != id })
            reload()
            _state.update {
                it.copy(screen = SkillsScreen.MCP_LIST, mcpDetailId = null, notice = "Server dihapus.")
            }
        }
    }

    fun setServerEnabled(id: String, on: Boolean) = updateServer(id) { it.copy(enabled = on) }

    fun setToolEnabled(id: String, tool: String, on: Boolean) = updateServer(id) { s ->
        s.copy(tools = s.tools.map { if (it.name == tool) it.copy(enabled = on) else it })
    }

    /** Preset pemilihan tool serentak: [preset] = "all" | "none" | lainnya (essentials). */
    fun setToolsPreset(id: String, preset: String) = updateServer(id) { s ->
        val essentials = com.calteto.arka.launcher.miniapps.mcp.McpToolPick.essentials(s.tools)
        // Any preset other than "all" or "none" enables only the essentials. For example, "some"
        // enables only the tools McpToolPick.essentials picks.
        s.copy(tools = s.tools.map { t ->
            t.copy(enabled = when (preset) {
                "all" -> true
                "none" -> false
                else -> t.name in essentials
            })
        })
    }

    fun setToolAlways(id: String, tool: String, on: Boolean) = updateServer(id) { s ->
        s.copy(tools = s.tools.map { if (it.name == tool) it.copy(alwaysAllow = on) else it })
    }

    private fun updateServer(id: String, f: (McpServer) -> McpServer) {
        viewModelScope.launch(Dispatchers.IO) {
            mcpStore.update(id, f)
            reload()
        }
    }

    override fun onCleared() {
        stop()
        closeConversation()
        // Releases the model after stopping and closing, so no turn or conversation still uses it.
        ai.release()
        super.onCleared()
    }
}
