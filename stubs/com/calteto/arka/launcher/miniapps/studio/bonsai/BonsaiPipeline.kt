/*
 * Stand-in for the Bonsai-Image pipeline (text encoder, DiT denoising steps and VAE decoder as TFLite models): the
 * diffusion models can't run here and their weights can't be had. It opens the model files that pipeline_meta.json
 * names for the size, tokenizes the prompt with the real QwenTokenizer, reports every progress step, and paints the
 * picture from the prompt's tokens (one coloured light per token, placed by the seed), starting from the seed's noise
 * and moving a step closer to the picture at each denoising step, which takes a short real time as on a device.
 */
package com.calteto.arka.launcher.miniapps.studio.bonsai

import java.io.File
import kotlin.math.exp
import kotlin.random.Random
import org.json.JSONObject

class BonsaiPipeline(private val dir: File, private val meta: JSONObject) {
    @Volatile var cancelled = false

    class Cancelled : Exception("Dibatalkan")

    sealed class Progress {
        data object TextEncoder : Progress()
        data object TextEncoderDone : Progress()
        data object DitLoaded : Progress()
        data class Step(val k: Int, val n: Int) : Progress()
        data class StepDone(val k: Int) : Progress()
        data object Decode : Progress()
        data object DecodeDone : Progress()
    }

    /** [rgb]: size×size pixels, R, G, B bytes each. */
    class Result(val rgb: ByteArray, val size: Int)

    fun generate(
        tok: QwenTokenizer,
        prompt: String,
        seed: Long,
        steps: Int,
        size: Int,
        onProgress: (Progress) -> Unit,
    ): Result {
        fun model(name: String) = File(dir, name).also { if (!it.isFile) error("Model ${it.name} tidak ada.") }
        onProgress(Progress.TextEncoder)
        model(meta.getString("text_encoder"))
        val tokens = tok.encode(prompt).take(meta.getInt("max_tokens")).ifEmpty { listOf(0) }
        onProgress(Progress.TextEncoderDone)
        val files = meta.getJSONObject("$size")
        model(files.getString("dit"))
        onProgress(Progress.DitLoaded)
        val picture = paint(tokens, seed, size)
        val noise = Random(seed)
        val x = FloatArray(picture.size) { noise.nextFloat() }
        for (k in 1..steps) {
            if (cancelled) throw Cancelled()
            onProgress(Progress.Step(k, steps))
            Thread.sleep(300)
            val t = 1f / (steps - k + 1)
            for (i in x.indices) x[i] += (picture[i] - x[i]) * t
            onProgress(Progress.StepDone(k))
        }
        model(files.getString("vae"))
        onProgress(Progress.Decode)
        val rgb = ByteArray(x.size) { (x[it] * 255).toInt().coerceIn(0, 255).toByte() }
        onProgress(Progress.DecodeDone)
        return Result(rgb, size)
    }

    /** A dark ground lit by one light per token: its colour from the token, its place and reach from token and seed. */
    private fun paint(tokens: List<Int>, seed: Long, size: Int): FloatArray {
        val lights = tokens.map { id ->
            val colour = Random(id)
            val place = Random(id * 7919L + seed)
            floatArrayOf(colour.nextFloat(), colour.nextFloat(), colour.nextFloat(),
                place.nextFloat(), place.nextFloat(), 0.05f + 0.2f * place.nextFloat())
        }
        val out = FloatArray(size * size * 3)
        for (py in 0 until size) for (px in 0 until size) {
            val rgb = floatArrayOf(0.04f, 0.05f, 0.08f)
            for (l in lights) {
                val dx = px / size.toFloat() - l[3]
                val dy = py / size.toFloat() - l[4]
                val w = exp(-(dx * dx + dy * dy) / (2 * l[5] * l[5]))
                for (c in 0..2) rgb[c] += 0.7f * l[c] * w
            }
            for (c in 0..2) out[(py * size + px) * 3 + c] = rgb[c].coerceAtMost(1f)
        }
        return out
    }
}
