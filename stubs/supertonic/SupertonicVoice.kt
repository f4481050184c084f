/*
 * Stand-in for Supertonic-3's model files (Supertone/supertonic-3; its weights can't be had here): [write] puts in a
 * folder every file SupertonicTts reads, the four ONNX graphs written here with a short protobuf writer (ir 8, opset
 * 13) that the real onnxruntime loads and runs. The duration is 70 ms a character of the text; the text encoder scales
 * the text's ids and adds the voice style's mean; the vector estimator moves the latent a step nearer that embedding's
 * mean (reaching it at the last step); the vocoder plays each latent frame's mean as a tone of one chunk.
 */
package supertonic

import com.calteto.arka.SUPERTONIC_VOICES
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.PI
import org.json.JSONArray
import org.json.JSONObject

object SupertonicVoice {
    private const val SAMPLE_RATE = 44_100
    private const val CHUNK = 512 * 6

    /** Writes the model's files into [dir] (`onnx/…`, `voice_styles/<voice>.json`, LICENSE). */
    fun write(dir: File) {
        fun put(name: String, bytes: ByteArray) =
            File(dir, name).apply { parentFile!!.mkdirs() }.writeBytes(bytes)
        put(
            "onnx/tts.json",
            """{"ae":{"sample_rate":$SAMPLE_RATE,"base_chunk_size":512},"ttl":{"chunk_compress_factor":6,"latent_dim":24}}"""
                .toByteArray(),
        )
        put("onnx/unicode_indexer.json", JSONArray((0 until 128).toList()).toString().toByteArray())
        SUPERTONIC_VOICES.forEachIndexed { i, voice ->
            fun style(vararg dims: Int) = JSONObject()
                .put("dims", JSONArray(dims.toList()))
                .put("data", JSONArray(List(dims[0]) { JSONArray(List(dims[1]) { JSONArray(List(dims[2]) { 0.02 * i }) }) }))
            put("voice_styles/$voice.json", JSONObject().put("style_ttl", style(1, 2, 4)).put("style_dp", style(1, 1, 2)).toString().toByteArray())
        }
        put("LICENSE", "Supertonic-3 stand-in voice, written by stubs/supertonic for the tests and the start.\n".toByteArray())
        put("onnx/duration_predictor.onnx", model(listOf("text_ids" to INT64, "style_dp" to FLOAT, "text_mask" to FLOAT), "duration") {
            ints("axes", 1, 2)
            floats("per_char", 0.07f)
            node("ReduceSum", "text_mask", "axes", out = "chars") { int("keepdims", 0) }
            node("Mul", "chars", "per_char", out = "duration")
        })
        put("onnx/text_encoder.onnx", model(listOf("text_ids" to INT64, "style_ttl" to FLOAT, "text_mask" to FLOAT), "text_emb") {
            floats("id_scale", 1 / 256f)
            node("Cast", "text_ids", out = "ids") { int("to", FLOAT.toLong()) }
            node("Mul", "ids", "id_scale", out = "scaled")
            node("Mul", "scaled", "text_mask", out = "masked")
            node("ReduceMean", "style_ttl", out = "tone")
            node("Add", "masked", "tone", out = "text_emb")
        })
        val estimatorInputs = listOf("noisy_latent", "text_emb", "style_ttl", "latent_mask", "text_mask", "current_step", "total_step")
        put("onnx/vector_estimator.onnx", model(estimatorInputs.map { it to FLOAT }, "denoised_latent") {
            node("ReduceMean", "text_emb", out = "target")
            node("Sub", "total_step", "current_step", out = "left")
            node("Sub", "target", "noisy_latent", out = "gap")
            node("Div", "gap", "left", out = "step")
            node("Add", "noisy_latent", "step", out = "moved")
            node("Mul", "moved", "latent_mask", out = "denoised_latent")
        })
        put("onnx/vocoder.onnx", model(listOf("latent" to FLOAT), "wav") {
            floats("zero", 0f, dims = longArrayOf())
            floats("chunk", CHUNK.toFloat(), dims = longArrayOf())
            floats("one", 1f, dims = longArrayOf())
            floats("omega", (2 * PI * 32 / CHUNK).toFloat())
            ints("last", 2)
            ints("flat", 1, -1)
            node("ReduceMean", "latent", out = "frames") { ints("axes", 1); int("keepdims", 0) }
            node("Unsqueeze", "frames", "last", out = "columns")
            node("Range", "zero", "chunk", "one", out = "t")
            node("Mul", "t", "omega", out = "phase")
            node("Sin", "phase", out = "carrier")
            node("Mul", "columns", "carrier", out = "chunks")
            node("Reshape", "chunks", "flat", out = "wav")
        })
    }

    private const val FLOAT = 1
    private const val INT64 = 7

    /** An ONNX model of one graph with float or int64 [inputs] and one float [output]. */
    private fun model(inputs: List<Pair<String, Int>>, output: String, graph: Graph.() -> Unit): ByteArray = Proto().apply {
        int(1, 8)
        message(8) { int(2, 13) }
        message(7) {
            Graph(this).graph()
            str(2, "supertonic")
            inputs.forEach { (name, type) -> value(11, name, type) }
            value(12, output, FLOAT)
        }
    }.bytes()

    private class Graph(val proto: Proto) {
        fun node(op: String, vararg inputs: String, out: String, attributes: Proto.() -> Unit = {}) = proto.message(1) {
            inputs.forEach { str(1, it) }
            str(2, out)
            str(4, op)
            attributes()
        }

        fun floats(name: String, vararg values: Float, dims: LongArray = longArrayOf(values.size.toLong())) =
            tensor(name, FLOAT, dims, ByteBuffer.allocate(4 * values.size).order(ByteOrder.LITTLE_ENDIAN).apply { values.forEach { putFloat(it) } })

        fun ints(name: String, vararg values: Long) =
            tensor(name, INT64, longArrayOf(values.size.toLong()), ByteBuffer.allocate(8 * values.size).order(ByteOrder.LITTLE_ENDIAN).apply { values.forEach { putLong(it) } })

        private fun tensor(name: String, type: Int, dims: LongArray, raw: ByteBuffer) = proto.message(5) {
            dims.forEach { int(1, it) }
            int(2, type.toLong())
            str(8, name)
            field(9, raw.array())
        }
    }

    /** Protobuf's wire format: varints and length-delimited fields. */
    private class Proto {
        private val out = ByteArrayOutputStream()

        fun bytes(): ByteArray = out.toByteArray()

        private fun varint(value: Long) {
            var v = value
            while (v and 0x7fL.inv() != 0L) {
                out.write(((v and 0x7f) or 0x80).toInt())
                v = v ushr 7
            }
            out.write(v.toInt())
        }

        fun int(field: Int, value: Long) {
            varint((field shl 3).toLong())
            varint(value)
        }

        fun field(field: Int, value: ByteArray) {
            varint((field shl 3 or 2).toLong())
            varint(value.size.toLong())
            out.write(value)
        }

        fun str(field: Int, value: String) = field(field, value.toByteArray())

        fun message(field: Int, body: Proto.() -> Unit) = field(field, Proto().apply(body).bytes())

        /** A graph input or output ([field] 11 or 12): its name and element type, any shape. */
        fun value(field: Int, name: String, type: Int) = message(field) {
            str(1, name)
            message(2) { message(1) { int(1, type.toLong()) } }
        }

        /** A node's attribute: one int (type 2) or ints (type 7). */
        fun int(name: String, value: Long) = message(5) { str(1, name); int(3, value); int(20, 2) }

        fun ints(name: String, vararg values: Long) = message(5) { str(1, name); values.forEach { int(8, it) }; int(20, 7) }
    }
}
