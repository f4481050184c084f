package com.calteto.arka.launcher.miniapps

import android.content.Context
import com.google.ai.edge.litertlm.Conversation
import com.google.ai.edge.litertlm.SamplerConfig
import com.google.ai.edge.litertlm.ToolProvider
import com.calteto.arka.ArkaSettings
import com.calteto.arka.EngineHub
import com.calteto.arka.ModelCatalog
import com.calteto.arka.ModelDownloader
import com.calteto.arka.OWNER_MINI_APP
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Mini-app access to the shared engine. [generate] is one-shot; the conversation started by
 * [agent] is multi-turn and driven through [send]. The engine is acquired from [EngineHub] on
 * construction and handed back by [release].
 */
class MiniAi(context: Context) {
    /**
     * Only the application context is kept, so this object never holds on to an Activity.
     */
    private val context = context.applicationContext
    private val settings = ArkaSettings(this.context)
    /**
     * Each MiniAi takes one reference from EngineHub, and release() must hand it back exactly
     * once.
     */
    private val engine = EngineHub.acquire(this.context)

    /**
     * This is written by generate/send and read by cancel(), which may run on another thread.
     */
    @Volatile
    private var conversation: Conversation? = null

    /** Engine + backend label for an AI session's status line. */
    val label: String
        get() = buildString {
            append(engine.loadedModel?.name ?: "Gemma")
            append(" · ").append(engine.backendName)
            if (engine.visionBackendName.isNotEmpty()) append(" · visi ").append(engine.visionBackendName)
        }

    /**
     * Make sure a model is loaded, with the vision/audio encoders when [vision]/[audio] ask for them.
     * Falls back to the saved model, then to any downloaded one; [ModelPhase.NO_MODEL] if none is on disk.
     */
    fun ensureLoaded(vision: Boolean = false, audio: Boolean = false): ModelPhase {
        // A modality that is not requested imposes no requirement. A loaded model with extra
        // encoders still counts as ready.
        val sameModality = (!vision || engine.hasVision) && (!audio || engine.hasAudio)
        if (engine.isLoaded && sameModality) return ModelPhase.READY
        // The currently loaded model is preferred, so adding an encoder reloads the same model
        // instead of switching.
        val model = engine.loadedModel
            ?: ModelCatalog.byId(settings.modelId)?.takeIf { ModelDownloader.isDownloaded(context, it) }
            ?: ModelCatalog.ALL.firstOrNull { ModelDownloader.isDownloaded(context, it) }
            ?: return ModelPhase.NO_MODEL
        // Encoders that are already loaded are kept. Asking for audio does not drop vision, and
        // the reverse holds too.
        engine.load(model, "", emptyList(), cpuOnly = settings.cpuOnly, owner = OWNER_MINI_APP,
            vision = vision || engine.hasVision,
            audio = audio || engine.hasAudio)
        return ModelPhase.READY
    }

    /**
     * One-shot generation streaming partials through [onPartial]; [images]/[audio] are passed on
     * as multimodal input. Suspends to the trimmed reply.
     */
    suspend fun generate(
        prompt: String,
        maxTokens: Int,
        temperature: Double = 0.3,
        images: List<ByteArray> = emptyList(),
        audio: List<ByteArray> = emptyList(),
        onPartial: (String) -> Unit = {},
    ): String = suspendCancellableCoroutine { cont ->
        val buf = StringBuilder()
        // The isActive checks make only the first completion or error resume the coroutine. A late
        // callback after cancellation is ignored.
        val conv = engine.oneShotStream(
            prompt, SamplerConfig(topK = 40, topP = 0.9, temperature = temperature),
            maxTokens, images, audio,
            onToken = { t -> buf.append(t); onPartial(buf.toString()) },
            onDone = { if (cont.isActive) cont.resume(buf.toString().trim()) },
            onError = { msg -> if (cont.isActive) cont.resumeWithException(IllegalStateException(msg)) },
        )
        // Only the most recent conversation is tracked, and it is what cancel() stops.
        conversation = conv
        // Cancelling the coroutine also stops the generation on the engine side.
        cont.invokeOnCancellation { engine.cancel(conv) }
    }

    /** Cancel the conversation that is currently generating. */
    fun cancel() = engine.cancel(conversation)

    /**
     * Start an agent conversation carrying [systemPrompt] and [tools]. The caller drives the turns
     * through [send].
     */
    fun agent(systemPrompt: String, tools: List<ToolProvider>): Conversation =
        engine.agentConversation(systemPrompt, tools) ?: throw IllegalStateException("Model belum siap")

    /** Send one turn over [conv], streaming partials; suspends to the completed reply. */
    suspend fun send(
        conv: Conversation,
        input: String,
        onPartial: (String) -> Unit = {},
    ): String = suspendCancellableCoroutine { cont ->
        val buf = StringBuilder()
        // This is set before sending, so a cancel() during the stream targets this conversation.
        conversation = conv
        engine.sendTo(
            conv, input,
            onToken = { t -> buf.append(t); onPartial(buf.toString()) },
            onDone = { if (cont.isActive) cont.resume(buf.toString().trim()) },
            onError = { msg -> if (cont.isActive) cont.resumeWithException(IllegalStateException(msg)) },
        )
        cont.invokeOnCancellation { engine.cancel(conv) }
    }

    /** Cancel any generation and hand the engine back to [EngineHub]. */
    fun release() {
        // Generation is stopped before the engine is handed back, so nothing keeps running on it.
        cancel()
        EngineHub.release(engine)
    }
}
