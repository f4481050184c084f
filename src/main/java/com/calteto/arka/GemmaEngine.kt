/*
 * Wraps one on-device LiteRT-LM engine: load picks a working GPU/CPU backend combination, creates
 * a main Conversation from a system prompt, tools and history, and records what was loaded in
 * volatile fields for other threads to read. Chat turns go through send or sendTo, which stream
 * text into caller callbacks and report a cancelled run as finished rather than failed. Short side
 * conversations (oneShot, oneShotStream, agentConversation) share the same Engine but not the main
 * history. Methods that replace or release engine or conversation are synchronized on the
 * instance, and once dispose is called load refuses to run.
 */
package com.calteto.arka

import android.content.Context
import android.util.Log
import com.google.ai.edge.litertlm.Backend
import com.google.ai.edge.litertlm.Content
import com.google.ai.edge.litertlm.Contents
import com.google.ai.edge.litertlm.Conversation
import com.google.ai.edge.litertlm.ConversationConfig
import com.google.ai.edge.litertlm.Engine
import com.google.ai.edge.litertlm.EngineConfig
import com.google.ai.edge.litertlm.ExperimentalFlags
import com.google.ai.edge.litertlm.Message
import com.google.ai.edge.litertlm.MessageCallback
import com.google.ai.edge.litertlm.SamplerConfig
import com.google.ai.edge.litertlm.ToolProvider
import java.io.File
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean

private const val TAG = "ArkaGemma"

/**
 * Owner tags: load defaults to OWNER_ARKA and rebuild always resets the owner to it.
 */
const val OWNER_ARKA = "arka"
const val OWNER_MINI_APP = "mini-app"

class GemmaEngine(private val context: Context) {

    /**
     * Engine and main Conversation are only reassigned inside synchronized methods; close nulls
     * both.
     */
    private var engine: Engine? = null
    private var conversation: Conversation? = null
    /** Pemilik engine saat ini. */
    @Volatile
    var owner: String = ""
        private set
    private var systemPrompt: String = ""
    private var tools: List<ToolProvider> = emptyList()

    @Volatile
    var loadedModel: GemmaModel? = null
        private set

    @Volatile
    var backendName: String = ""
        private set

    /** Backend vision; kosong bila vision tidak dimuat. */
    @Volatile
    var visionBackendName: String = ""
        private set

    @Volatile
    var hasVision: Boolean = false
        private set

    @Volatile
    var hasAudio: Boolean = false
        private set

    @Volatile
    var loadedCpuOnly: Boolean = true
        /**
         * Starts true before any load and is overwritten at the start of each load, even when that
         * load fails.
         */
        private set

    /**
     * Constrained decoding (LiteRT-LM ExperimentalFlags), diterapkan saat Conversation utama dibuat.
     * Default mati.
     */
    @Volatile
    var constrainedDecoding: Boolean = false

    /** Ada Conversation utama yang aktif. */
    val isLoaded: Boolean get() = conversation != null

    @Synchronized
    fun load(model: GemmaModel, systemPrompt: String, tools: List<ToolProvider>,
             history: List<Message> = emptyList(), cpuOnly: Boolean = false,
             owner: String = OWNER_ARKA, vision: Boolean = false, audio: Boolean = false) {
        if (disposed) throw CancellationException("Engine sudah dilepas")
        // Tunggu engine lain ditutup sebelum memuat model.
        EngineHub.awaitClosed(except = this)
        // Releases any previous engine first, so a failed load leaves the instance unloaded rather
        // than on the old model.
        close()
        this.owner = owner
        loadedCpuOnly = cpuOnly
        this.systemPrompt = systemPrompt
        this.tools = tools

        val modelPath = ModelDownloader.file(context, model).absolutePath
        // Order sets priority: GPU is tried before CPU, and cpuOnly drops the GPU entry.
        val candidates: List<Pair<String, () -> Backend>> = buildList {
            add("GPU" to { Backend.GPU() })
            add("CPU" to { Backend.CPU() })
        }
        // With vision the same GPU-then-CPU list is reused for the vision backend; without it a
        // single null entry makes the inner loop run once with no vision backend. Example:
        // vision=true and cpuOnly=false tries GPU/GPU, GPU/CPU, CPU/GPU, CPU/CPU. With cpuOnly it
        // tries CPU/GPU then CPU/CPU, so the vision backend can still be GPU.
        val visionCandidates: List<Pair<String, () -> Backend>?> =
            if (vision) candidates else listOf(null)
        var lastError: Exception? = null
        for ((name, backend) in if (cpuOnly) candidates.drop(1) else candidates) {
            for (vEntry in visionCandidates) {
                try {
                    val t0 = System.currentTimeMillis()
                    val config = EngineConfig(
                        modelPath = modelPath,
                        backend = backend(),
                        visionBackend = vEntry?.second?.invoke(),
                        audioBackend = if (audio) Backend.CPU() else null,
                        maxNumTokens = model.maxTokens,
                        cacheDir = File(context.cacheDir, "litertlm").also { it.mkdirs() }.absolutePath,
                    )
                    // The engine field is only assigned after initialize returns, so a throwing
                    // attempt leaves it null for the check after the loops.
                    engine = Engine(config).also { it.initialize() }
                    backendName = name
                    visionBackendName = vEntry?.first ?: ""
                    this.hasVision = vision
                    this.hasAudio = audio
                    val dt = System.currentTimeMillis() - t0
                    Log.d(TAG, "Loaded ${model.name} on $name " +
                            "(vision ${vEntry?.first ?: "-"}, audio ${if (audio) "CPU" else "-"}) in ${dt} ms")
                    // Clears any error from an earlier failed combination; the outer loop's break
                    // condition depends on this.
                    lastError = null
                    break
                } catch (e: Exception) {
                    lastError = e
                    Log.w(TAG, "Backend $name/vision ${vEntry?.first ?: "-"} failed: ${e.message}")
                }
            }
            if (lastError == null) break
        }
        // If no combination initialised, the last failure becomes the cause of the thrown
        // exception.
        val eng = engine ?: throw IllegalStateException(lastError?.message ?: "Gagal memuat model", lastError)
        conversation = newConversation(eng, history)
        loadedModel = model
    }

    private fun newConversation(eng: Engine, history: List<Message>): Conversation {
        Log.d(TAG, "New conversation: ${tools.size} tool sets, prompt ${systemPrompt.length} chars, ${history.size} messages")
        // Flag global diset hanya selama pembuatan Conversation.
        ExperimentalFlags.enableConversationConstrainedDecoding = constrainedDecoding
        try {
            return eng.createConversation(
                ConversationConfig(
                    systemInstruction = Contents.of(systemPrompt),
                    initialMessages = history,
                    tools = tools,
                    samplerConfig = SamplerConfig(topK = 40, topP = 0.95, temperature = 0.5),
                )
            )
        } finally {
            ExperimentalFlags.enableConversationConstrainedDecoding = false
        }
    }

    /**
     * Swaps the main Conversation's prompt, history and optionally tools while keeping the loaded
     * Engine. A null tools argument keeps the previous set. Without an engine it only resets the
     * owner.
     */
    @Synchronized
    fun rebuild(systemPrompt: String, history: List<Message> = emptyList(),
                tools: List<ToolProvider>? = null) {
        owner = OWNER_ARKA
        val eng = engine ?: return
        this.systemPrompt = systemPrompt
        if (tools != null) this.tools = tools
        try { conversation?.close() } catch (e: Exception) { Log.w(TAG, "close conversation failed", e) }
        // Cleared before recreating, so if newConversation throws, isLoaded reports false instead
        // of pointing at a closed conversation.
        conversation = null
        conversation = newConversation(eng, history)
        Log.d(TAG, "Conversation rebuilt with ${history.size} messages")
    }

    /** Inferensi satu-tembak: conversation sementara dengan sampler sendiri, tanpa
     *  instruksi/tool. `images`/`audio` = bytes untuk modus vision/audio.
     *  Gagal dini → onError + null (conversation sementara ditutup). */
    fun oneShotStream(
        prompt: String,
        sampler: SamplerConfig,
        maxOutputTokens: Int,
        images: List<ByteArray> = emptyList(),
        audio: List<ByteArray> = emptyList(),
        onToken: (String) -> Unit,
        onDone: () -> Unit,
        onError: (String) -> Unit,
    ): Conversation? {
        // Only reading the engine and creating the conversation is locked; the return inside the
        // block exits oneShotStream itself when no engine is loaded.
        val conv = synchronized(this) {
            val eng = engine
            if (eng == null) { onError("Model belum siap"); return null }
            eng.createConversation(
                ConversationConfig(
                    samplerConfig = sampler,
                )
            )
        }
        // Tutup conversation sekali saja, di thread terpisah.
        val closed = AtomicBoolean(false)
        // Every exit path calls this: completion, error, and synchronous failure. The
        // compare-and-set makes sure close runs once, on its own thread, and any exception from
        // close is swallowed.
        fun closeLater() {
            if (closed.compareAndSet(false, true)) {
                Thread({ runCatching { conv.close() } }, "arka-oneshot-close").start()
            }
        }
        // Content order is all images, then all audio clips, then the prompt text.
        val contents = try {
            Contents.of(images.map<ByteArray, Content> { Content.ImageBytes(it) } +
                    audio.map<ByteArray, Content> { Content.AudioBytes(it) } + Content.Text(prompt))
        } catch (e: Exception) {
            closeLater(); onError(e.message ?: "Kesalahan model"); return null
        }
        try {
            conv.sendMessageAsync(
                contents,
                object : MessageCallback {
                    override fun onMessage(message: Message) {
                        val s = message.toString()
                        if (s.isNotEmpty()) onToken(s)
                    }
                    override fun onDone() { closeLater(); onDone() }
                    override fun onError(throwable: Throwable) {
                        closeLater()
                        // Batal = selesai normal.
                        if (throwable is CancellationException) { onDone(); return }
                        // Only the first line of the error, cut to 160 characters, reaches the
                        // caller.
                        onError(throwable.message?.lineSequence()?.firstOrNull()?.take(160)
                            ?: "Kesalahan model")
                    }
                },
                mapOf("enable_thinking" to false),
                maxNumTokens = maxOutputTokens,
            )
        } catch (e: Exception) {
            closeLater(); onError(e.message ?: "Kesalahan model"); return null
        }
        // The caller keeps this handle to pass to cancel; the class itself does not keep a
        // reference to it.
        return conv
    }

    /** Potong keluaran satu-tembak. Conversation tetap ditutup lewat onDone. */
    fun cancel(c: Conversation?) {
        try { c?.cancelProcess() } catch (e: Exception) { Log.w(TAG, "cancel failed", e) }
    }

    /** Inferensi satu-tembak: conversation sementara bersampler rendah, tanpa
     *  instruksi/tools, ditutup otomatis — tidak mengganggu percakapan utama. */
    @Synchronized
    fun oneShot(prompt: String): String {
        val eng = engine ?: throw IllegalStateException("Model belum siap")
        return eng.createConversation(
            ConversationConfig(
                samplerConfig = SamplerConfig(topK = 40, topP = 0.9, temperature = 0.3),
            )
        ).use { it.sendMessage(prompt).toString().trim() }
    }

    /**
     * Not synchronized: it snapshots the current main conversation and reports an error through
     * onError when none exists.
     */
    fun send(input: String, onToken: (String) -> Unit, onDone: () -> Unit,
             onError: (String) -> Unit) {
        val conv = conversation ?: run { onError("Model belum siap"); return }
        sendTo(conv, input, onToken, onDone, onError)
    }

    /** Conversation agen terpisah: instruksi dan tools sendiri, tanpa riwayat
     *  obrolan utama. null bila engine belum termuat. */
    @Synchronized
    fun agentConversation(systemPrompt: String,
                          tools: List<ToolProvider>,
                          temperature: Double = 0.3): Conversation? {
        // The returned conversation is not stored in this class, so close and dispose never close
        // it.
        val eng = engine ?: return null
        return eng.createConversation(
            ConversationConfig(
                systemInstruction = Contents.of(systemPrompt),
                tools = tools,
                samplerConfig = SamplerConfig(topK = 40, topP = 0.95, temperature = temperature),
            )
        )
    }

    /** Varian send() untuk conversation eksternal (agen). */
    fun sendTo(conv: Conversation, input: String, onToken: (String) -> Unit,
               onDone: () -> Unit, onError: (String) -> Unit) {
        // Exceptions thrown synchronously by sendMessageAsync go to onError with their raw
        // message. Errors delivered later through the callback are rewritten into a shorter
        // message.
        try {
            conv.sendMessageAsync(
                Contents.of(listOf(Content.Text(input))),
                object : MessageCallback {
                    override fun onMessage(message: Message) {
                        if (message.toolCalls.isNotEmpty()) Log.d(TAG, "Tool calls: ${message.toolCalls}")
                        val s = message.toString()
                        if (s.isNotEmpty()) onToken(s)
                    }
                    override fun onDone() = onDone()
                    override fun onError(throwable: Throwable) {
                        // Batal: onDone, bukan onError.
                        if (throwable is CancellationException) { onDone(); return }
                        val detail = throwable.message ?: ""
                        Log.e(TAG, "Inference error: $detail")
                        // Bila model keluar dari format panggilan tool, beri pesan ramah tanpa detail teknis.
                        val friendly = if (detail.contains("parse tool call", true) || detail.contains("tool_call")) {
                            "Model salah menulis perintah tool. Coba ulangi dengan kalimat lain."
                        } else {
                            "Kesalahan model: ${detail.lineSequence().firstOrNull()?.take(120) ?: "tidak diketahui"}"
                        }
                        onError(friendly)
                    }
                },
                mapOf("enable_thinking" to false)
            )
        } catch (e: Exception) {
            onError(e.message ?: "Kesalahan model")
        }
    }

    /** Satu inferensi singkat non-stream untuk memanaskan jalur prefill+decode
     *  setelah load. Berjalan di thread pemanggil; hasilnya dibuang. */
    fun warmUp() {
        // Blocks the calling thread and asks for at most one output token, using the main
        // conversation rather than a temporary one.
        val conv = conversation ?: return
        conv.sendMessage(
            Contents.of(listOf(Content.Text("[Info sistem: ARKA aktif. Balas satu kata: siap.]"))),
            mapOf("enable_thinking" to false),
            maxNumTokens = 1
        )
    }

    fun stop() {
        // Interrupts generation on the main conversation; the sendTo callback then turns the
        // resulting CancellationException into onDone.
        try { conversation?.cancelProcess() } catch (e: Exception) { Log.w(TAG, "cancelProcess failed", e) }
    }

    /** Setelah dispose(), load() berikutnya gagal. */
    @Volatile private var disposed = false

    @Synchronized
    fun dispose() { disposed = true; close() }

    @Synchronized
    fun close() {
        // Close failures are ignored so the fields below are always reset. backendName,
        // visionBackendName, owner and loadedCpuOnly keep their last values.
        try { conversation?.close() } catch (_: Exception) {}
        try { engine?.close() } catch (_: Exception) {}
        conversation = null
        engine = null
        loadedModel = null
        hasVision = false
        hasAudio = false
    }
}
