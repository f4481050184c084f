/*
 * Turns text into mono float audio with four ONNX Runtime sessions, a code-point-to-id table and
 * numbers read from a model directory by load. In synthesize, text is normalized and wrapped in
 * language tags, then mapped to ids. A duration model predicts its length in seconds, and a text
 * encoder embeds it. A vector estimator then refines a Gaussian-noise latent over a chosen number
 * of steps, and a vocoder turns the result into samples cut to the predicted length. Style tensors
 * are loaded separately and stay owned by the caller, while close releases the sessions.
 */
package com.calteto.arka

import ai.onnxruntime.OnnxTensor
import ai.onnxruntime.OrtEnvironment
import ai.onnxruntime.OrtSession
import android.util.Log
import java.io.Closeable
import java.io.File
import java.nio.FloatBuffer
import java.nio.LongBuffer
import java.text.Normalizer
import java.util.Random
import org.json.JSONArray
import org.json.JSONObject

/**
 * The constructor is private, so instances come from load, which takes sampleRate, baseChunkSize,
 * chunkCompress and latentDim from tts.json.
 */
class SupertonicTts private constructor(
    private val env: OrtEnvironment,
    private val dp: OrtSession,
    private val textEnc: OrtSession,
    private val vectorEst: OrtSession,
    private val vocoder: OrtSession,
    private val indexer: LongArray,
    val sampleRate: Int,
    private val baseChunkSize: Int,
    private val chunkCompress: Int,
    private val latentDim: Int,
) : Closeable {

    /**
     * The Random is not seeded, so the same text and style give a different starting noise, and
     * slightly different audio, on each call.
     */
    private val rng = Random()

    /**
     * synthesize only borrows these tensors, so the caller closes the Style when it is no longer
     * needed.
     */
    class Style(val ttl: OnnxTensor, val dp: OnnxTensor) : Closeable {
        override fun close() {
            ttl.close()
            dp.close()
        }
    }

    fun loadStyle(file: File): Style {
        val root = JSONObject(file.readText())
        return Style(loadStyleTensor(root, "style_ttl"), loadStyleTensor(root, "style_dp"))
    }

    /**
     * Expects exactly three dims and data nested three levels deep, flattened in row-major order;
     * dims [1, 50, 256] give 12800 floats. More values than the dims allow throw an index error,
     * and fewer leave trailing zeros.
     */
    private fun loadStyleTensor(root: JSONObject, key: String): OnnxTensor {
        val section = root.getJSONObject(key)
        val dimsArr = section.getJSONArray("dims")
        val dims = LongArray(3) { dimsArr.getLong(it) }
        val total = (dims[0] * dims[1] * dims[2]).toInt()
        val data = FloatArray(total)
        val arr = section.getJSONArray("data")
        var i = 0
        for (a in 0 until arr.length()) {
            val inner = arr.getJSONArray(a)
            for (b in 0 until inner.length()) {
                val triple = inner.getJSONArray(b)
                for (c in 0 until triple.length()) { data[i++] = triple.getDouble(c).toFloat() }
            }
        }
        return OnnxTensor.createTensor(env, FloatBuffer.wrap(data), dims)
    }

    /**
     * Synthesizes raw text (preprocessing done here).
     * Returns float samples at [sampleRate].
     */
    fun synthesize(
        text: String,
        lang: String,
        style: Style,
        totalStep: Int,
        speed: Float,
    ): FloatArray {
        val cleaned = preprocess(text, lang)
        val ids = textToIds(cleaned)
        val idsTensor = OnnxTensor.createTensor(env, LongBuffer.wrap(ids), longArrayOf(1, ids.size.toLong()))
        val mask1d = FloatArray(ids.size) { 1f }
        val mask3d = OnnxTensor.createTensor(
            env, FloatBuffer.wrap(mask1d), longArrayOf(1, 1, ids.size.toLong())
        )
        // Tensors and run results created below are added here so that the finally block frees
        // them whether synthesis succeeds or throws.
        val open = mutableListOf<AutoCloseable>(idsTensor, mask3d)
        try {

        // 1) duration → seconds → latent frames
        val dpOut = dp.run(
            mapOf("text_ids" to idsTensor, "style_dp" to style.dp, "text_mask" to mask3d)
        ).also { open += it }
        // Speed scales the predicted length: 2.0 s at speed 1.25 becomes 1.6 s.
        val durSeconds = firstFloat(dpOut.get(0).value) / speed

        // 2) text embedding
        val teOut = textEnc.run(
            mapOf(
                "text_ids" to idsTensor,
                "style_ttl" to style.ttl,
                "text_mask" to mask3d,
            )
        ).also { open += it }
        // textEmb belongs to teOut, which stays open until the finally block, so it stays valid
        // through every estimator step.
        val textEmb = teOut.get(0) as OnnxTensor

        // 3) refine the noisy latent over totalStep steps
        val wavLen = (durSeconds * sampleRate).toLong()
        // Each latent frame covers chunkSize samples, so the frame count is wavLen divided by
        // chunkSize, rounded up. With 44100 Hz and 1.6 s, wavLen is 70560; with a chunkSize of
        // 3072 that gives 23 frames, and a zero length still gives one frame.
        val chunkSize = (baseChunkSize * chunkCompress).toLong()
        val latentLen = ((wavLen + chunkSize - 1) / chunkSize).toInt().coerceAtLeast(1)
        // The latent is laid out as [1, latentDim * chunkCompress, latentLen], and the same shape
        // is used for every step and for the vocoder.
        val latentDimX = latentDim * chunkCompress
        var latentData = FloatArray(latentDimX * latentLen) { rng.nextGaussian().toFloat() }

        val latentMaskData = FloatArray(latentLen) { 1f }
        val latentMask = OnnxTensor.createTensor(
            env, FloatBuffer.wrap(latentMaskData), longArrayOf(1, 1, latentLen.toLong())
        ).also { open += it }
        val totalStepT = OnnxTensor.createTensor(env, floatArrayOf(totalStep.toFloat())).also { open += it }

        // Each step sends the previous output back in as the new noisy latent, together with the
        // step index and the total. With totalStep 0 the vocoder gets the raw noise.
        for (step in 0 until totalStep) {
            OnnxTensor.createTensor(env, floatArrayOf(step.toFloat())).use { curStepT ->
                OnnxTensor.createTensor(
                    env, FloatBuffer.wrap(latentData), longArrayOf(1, latentDimX.toLong(), latentLen.toLong())
                ).use { lat ->
                    vectorEst.run(
                        mapOf(
                            "noisy_latent" to lat,
                            "text_emb" to textEmb,
                            "style_ttl" to style.ttl,
                            "latent_mask" to latentMask,
                            "text_mask" to mask3d,
                            "current_step" to curStepT,
                            "total_step" to totalStepT,
                        )
                    ).use { out ->
                        latentData = (out.get(0) as OnnxTensor).floatBuffer.let { b ->
                            val a = FloatArray(b.remaining()); b.get(a); a
                        }
                    }
                }
            }
        }

        // 4) vocode
        val wav = OnnxTensor.createTensor(
            env, FloatBuffer.wrap(latentData), longArrayOf(1, latentDimX.toLong(), latentLen.toLong())
        ).use { finalLat ->
            vocoder.run(mapOf("latent" to finalLat)).use { vocOut ->
                (vocOut.get(0) as OnnxTensor).floatBuffer.let { b ->
                    FloatArray(b.remaining()).also { b.get(it) }
                }
            }
        }
        // trim to predicted duration
        val trim = minOf(wav.size.toLong(), wavLen).toInt()
        return if (trim == wav.size) wav else wav.copyOf(trim)
        } finally {
            // Resources are freed in reverse order of creation, and errors while closing are
            // swallowed so they cannot hide an exception from synthesis.
            open.asReversed().forEach {
                try {
                    it.close()
                } catch (e: Exception) {
                }
            }
        }
    }

    /**
     * Takes the first value of the duration output, whether it comes as a 1-D FloatArray or as an
     * array of FloatArrays.
     */
    private fun firstFloat(v: Any): Float = when (v) {
        is FloatArray -> v[0]
        is Array<*> -> (v[0] as FloatArray)[0]
        else -> throw IllegalStateException("Unexpected duration output: ${v.javaClass}")
    }

    /**
     * Works on code points, so a surrogate pair becomes one id. Any code point beyond the indexer
     * table takes the id of a space.
     */
    private fun textToIds(text: String): LongArray {
        val cps = text.codePoints().toArray()
        return LongArray(cps.size) { i ->
            val cp = cps[i]
            if (cp >= 0 && cp < indexer.size) indexer[cp] else indexer[' '.code]
        }
    }

    /**
     * Each session is closed even if an earlier one fails. env is not closed here.
     */
    override fun close() {
        listOf(dp, textEnc, vectorEst, vocoder).forEach {
            try {
                it.close()
            } catch (e: Exception) {
            }
        }
    }

    companion object {
        /**
         * isInstalled checks this list: the config, the indexer, the four models and one style
         * file for each entry in SUPERTONIC_VOICES.
         */
        val REQUIRED_FILES = listOf(
            "onnx/tts.json", "onnx/unicode_indexer.json",
            "onnx/duration_predictor.onnx", "onnx/text_encoder.onnx",
            "onnx/vector_estimator.onnx", "onnx/vocoder.onnx",
        ) + SUPERTONIC_VOICES.map { "voice_styles/$it.json" }

        fun isInstalled(dir: File): Boolean =
            REQUIRED_FILES.all { File(dir, it).isFile }

        fun load(dir: File, threads: Int = 4): SupertonicTts {
            val t0 = System.currentTimeMillis()
            val environment = OrtEnvironment.getEnvironment()
            val cfgRoot = JSONObject(File(dir, "onnx/tts.json").readText())
            val ae = cfgRoot.getJSONObject("ae")
            val ttl = cfgRoot.getJSONObject("ttl")
            val so = OrtSession.SessionOptions().apply {
                setOptimizationLevel(OrtSession.SessionOptions.OptLevel.ALL_OPT)
                setIntraOpNumThreads(threads)
            }
            // Sessions are recorded as they are built, so if a later session or a config read
            // fails, the ones already open are closed before the error is rethrown.
            val created = mutableListOf<OrtSession>()
            try {
                val idxArr = JSONArray(File(dir, "onnx/unicode_indexer.json").readText())
                val indexer = LongArray(idxArr.length()) { idxArr.getLong(it) }
                fun ses(n: String) = environment.createSession(File(dir, "onnx/$n.onnx").absolutePath, so)
                    .also { created += it }
                return SupertonicTts(
                    environment, ses("duration_predictor"), ses("text_encoder"),
                    ses("vector_estimator"), ses("vocoder"),
                    indexer,
                    ae.getInt("sample_rate"), ae.getInt("base_chunk_size"),
                    ttl.getInt("chunk_compress_factor"), ttl.getInt("latent_dim"),
                ).also { Log.d("ArkaSupertonic", "Loaded Supertonic 3 in ${System.currentTimeMillis() - t0} ms") }
            } catch (e: Throwable) {
                created.forEach {
                    try {
                        it.close()
                    } catch (c: Exception) {
                    }
                }
                throw e
            } finally {
                // The session options are closed on both success and failure once the sessions
                // exist.
                so.close()
            }
        }

        val LANGS = setOf(
            "en", "ko", "ja", "ar", "bg", "cs", "da", "de", "el", "es", "et", "fi", "fr",
            "hi", "hr", "hu", "id", "it", "lt", "lv", "nl", "pl", "pt", "ro", "ru", "sk",
            "sl", "sv", "tr", "uk", "vi", "na",
        )

        /**
         * Replacements run in list order, mapping dashes, curly quotes and some symbols to plain
         * ASCII or a space; "@" becomes " at ".
         */
        private val REPLACEMENTS = listOf(
            "\u2013" to "-", "\u2011" to "-", "\u2014" to "-", "_" to " ", "\u201c" to "\"", "\u201d" to "\"",
            "\u2018" to "'", "\u2019" to "'", "\u00b4" to "'", "`" to "'", "[" to " ", "]" to " ",
            "|" to " ", "/" to " ", "#" to " ", "\u2192" to " ", "\u2190" to " ", "@" to " at ",
        )
        /**
         * Matches text whose final character is one of the listed closing marks; DOT_MATCHES_ALL
         * lets `.*` span newlines.
         */
        private val ENDS_WITH_PUNCT = Regex(".*[.!?;:,'\"\u201c\u201d\u2018\u2019)\\]}\u2026\u3002\u300d\u300f\u3011\u3009\u300b\u203a\u00bb]$", RegexOption.DOT_MATCHES_ALL)

        fun preprocess(input: String, lang: String): String {
            require(lang in LANGS) { "Invalid language: $lang" }
            // NFKD splits accented letters into base letters plus combining marks and unfolds
            // compatibility forms before any cleaning.
            var t = Normalizer.normalize(input, Normalizer.Form.NFKD)
            t = ArkaText.cleanForSpeech(t)
            for ((a, b) in REPLACEMENTS) t = t.replace(a, b)
            t = t.replace(Regex("[\u2665\u2606\u2661\u00a9\\\\]"), "")
            // Joins punctuation to the word before it: "hi , there" becomes "hi, there".
            for (p in listOf(",", ".", "!", "?", ";", ":", "'")) t = t.replace(" $p", p)
            // This repeats until no doubled quote is left, so runs of any length shrink to one.
            while ("\"\"" in t) t = t.replace("\"\"", "\"")
            while ("''" in t) t = t.replace("''", "'")
            t = t.replace(Regex("\\s+"), " ").trim()
            // Text without a closing mark gets a period, so "Hello" with lang "en" becomes
            // "<en>Hello.</en>".
            if (!t.matches(ENDS_WITH_PUNCT)) t += "."
            return "<$lang>$t</$lang>"
        }
    }
}
