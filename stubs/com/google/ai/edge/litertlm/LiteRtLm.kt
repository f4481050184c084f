/*
 * Stand-in for LiteRT-LM (com.google.ai.edge.litertlm), the on-device model runtime: the served AAR is Java 21 bytecode
 * with Android-only natives, so only the members the app calls are written here, as a plain runtime.
 * The model file's text, up to its first NUL byte, is the model: lines `fragment => reply` (`\n` in a reply is a line
 * break). A turn replies with the first rule whose fragment its input contains (images and audio in the input count as
 * `<image>` and `<audio>`), else with the input's last user text. A reply `tool NAME {json args}` calls that tool of
 * the conversation's tool sets and the tool's result becomes the next input. GPU backends fail to initialize (no GPU).
 */
package com.google.ai.edge.litertlm

import org.json.JSONObject
import java.io.File
import java.util.concurrent.CancellationException

sealed class Backend {
    class CPU : Backend()
    class GPU : Backend()
}

class EngineConfig(
    val modelPath: String,
    val backend: Backend,
    val visionBackend: Backend? = null,
    val audioBackend: Backend? = null,
    val maxNumTokens: Int? = null,
    val cacheDir: String? = null,
)

class SamplerConfig(val topK: Int, val topP: Double, val temperature: Double)

object ExperimentalFlags {
    @Volatile var enableConversationConstrainedDecoding = false
}

@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FUNCTION)
annotation class Tool(val description: String)

@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.VALUE_PARAMETER)
annotation class ToolParam(val description: String)

/** A class whose [Tool] methods the model may call. */
interface ToolSet

/** The [Tool] methods of a [ToolSet], by their snake_case names. */
class ToolProvider internal constructor(private val set: ToolSet) {
    private val methods = set.javaClass.methods.filter { it.isAnnotationPresent(Tool::class.java) }
        .associateBy { m -> m.name.replace(Regex("([A-Z])")) { "_" + it.value.lowercase() } }

    internal fun call(name: String, args: JSONObject): String? {
        val m = methods[name] ?: return null
        val values = m.parameters.map { p ->
            val v = args.opt(p.name)
            when (p.type) {
                Int::class.javaPrimitiveType -> (v as? Number)?.toInt() ?: v.toString().toInt()
                Double::class.javaPrimitiveType -> (v as? Number)?.toDouble() ?: v.toString().toDouble()
                Boolean::class.javaPrimitiveType -> v == true || v == "true"
                else -> if (v == null) "" else v.toString()
            }
        }
        return when (val r = m.invoke(set, *values.toTypedArray())) {
            is Map<*, *> -> JSONObject(r).toString()
            null -> ""
            else -> r.toString()
        }
    }
}

fun tool(set: ToolSet): ToolProvider = ToolProvider(set)

class ToolCall(val name: String, val arguments: Map<String, Any?>) {
    override fun toString() = "$name(${JSONObject(arguments)})"
}

sealed class Content {
    class Text(val text: String) : Content()
    class ImageBytes(val bytes: ByteArray) : Content()
    class AudioBytes(val bytes: ByteArray) : Content()
    class ToolResponse(val name: String, val response: Map<String, Any?>) : Content()
}

class Contents private constructor(val contents: List<Content>) {
    override fun toString() = contents.filterIsInstance<Content.Text>().joinToString("") { it.text }

    companion object {
        fun of(text: String) = Contents(listOf(Content.Text(text)))
        fun of(contents: List<Content>) = Contents(contents)
    }
}

class Message private constructor(val role: String, val contents: Contents, val toolCalls: List<ToolCall> = emptyList()) {
    override fun toString() = contents.toString()

    companion object {
        fun user(text: String) = Message("user", Contents.of(text))
        fun model(text: String) = Message("model", Contents.of(text))
        fun model(contents: Contents, toolCalls: List<ToolCall>, extra: Map<String, Any?>) = Message("model", contents, toolCalls)
        fun tool(contents: Contents) = Message("tool", contents)
    }
}

interface MessageCallback {
    fun onMessage(message: Message)
    fun onDone()
    fun onError(throwable: Throwable)
}

class ConversationConfig(
    val systemInstruction: Contents? = null,
    val initialMessages: List<Message> = emptyList(),
    val tools: List<ToolProvider> = emptyList(),
    val samplerConfig: SamplerConfig? = null,
)

class Engine(private val config: EngineConfig) : AutoCloseable {
    internal var rules: List<Pair<String, String>> = emptyList()

    /** Opens the model file; fails when it is missing or a backend is the GPU. */
    fun initialize() {
        if (config.backend is Backend.GPU || config.visionBackend is Backend.GPU) {
            throw IllegalStateException("GPU delegate is not available on this device")
        }
        val text = File(config.modelPath).inputStream().buffered().use { input ->
            generateSequence { input.read().takeIf { it > 0 } }.map { it.toByte() }.toList().toByteArray().decodeToString()
        }
        rules = text.lines().filter { " => " in it }
            .map { it.substringBefore(" => ").trim() to it.substringAfter(" => ").trim().replace("\\n", "\n") }
    }

    fun createConversation(config: ConversationConfig = ConversationConfig()) = Conversation(this, config)

    override fun close() {}
}

class Conversation internal constructor(private val engine: Engine, private val config: ConversationConfig) : AutoCloseable {
    private val history = config.initialMessages.toMutableList()
    @Volatile private var cancelled = false

    fun sendMessage(text: String): Message = sendMessage(Contents.of(text))

    fun sendMessage(contents: Contents, extraContext: Map<String, Any> = emptyMap(), maxNumTokens: Int? = null): Message =
        Message.model(pieces(reply(contents), maxNumTokens).joinToString(""))

    /** Streams the reply to [callback] in a few pieces on a thread of its own, then calls onDone. */
    fun sendMessageAsync(
        contents: Contents,
        callback: MessageCallback,
        extraContext: Map<String, Any> = emptyMap(),
        maxNumTokens: Int? = null,
    ) {
        cancelled = false
        Thread({
            try {
                for (piece in pieces(reply(contents), maxNumTokens)) {
                    Thread.sleep(15)
                    if (cancelled) throw CancellationException("Process cancelled")
                    callback.onMessage(Message.model(piece))
                }
                callback.onDone()
            } catch (e: Throwable) {
                callback.onError(e)
            }
        }, "litertlm-turn").start()
    }

    fun cancelProcess() {
        cancelled = true
    }

    override fun close() {}

    private fun reply(contents: Contents): String {
        val parts = contents.contents
        val user = parts.filterIsInstance<Content.Text>().lastOrNull()?.text.orEmpty()
        var input = parts.joinToString("\n") {
            when (it) {
                is Content.Text -> it.text
                is Content.ImageBytes -> "<image>"
                is Content.AudioBytes -> "<audio>"
                is Content.ToolResponse -> JSONObject(it.response).toString()
            }
        }
        history += Message.user(user)
        var answer = user
        for (round in 0 until 4) {
            answer = engine.rules.firstOrNull { input.contains(it.first, ignoreCase = true) }?.second
                ?: if (round == 0) user else input
            val call = Regex("""tool (\w+)\s*(\{.*\})?""", RegexOption.DOT_MATCHES_ALL).matchEntire(answer) ?: break
            val args = JSONObject(call.groupValues[2].ifEmpty { "{}" })
            input = config.tools.firstNotNullOfOrNull { it.call(call.groupValues[1], args) }
                ?: JSONObject(mapOf("error" to "unknown tool ${call.groupValues[1]}")).toString()
        }
        history += Message.model(answer)
        return answer
    }

    /** The reply in pieces of a few words each; at most [maxNumTokens] words when given. */
    private fun pieces(reply: String, maxNumTokens: Int?): List<String> {
        val words = Regex("""\S+\s*|\s+""").findAll(reply).map { it.value }.toList()
            .let { if (maxNumTokens != null) it.take(maxNumTokens) else it }
        return words.chunked(3) { it.joinToString("") }
    }
}
