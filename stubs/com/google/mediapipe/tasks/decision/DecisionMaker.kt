/*
 * Stand-in for MediaPipe's DecisionMaker task (com.google.mediapipe.tasks.decision), which no registry serves: it opens
 * the model file (a missing one fails to open) and picks among the question's keys by how well the text matches each
 * key with its description (cosine of their sets of character trigrams, a softmax over the keys). The result is the
 * project's own ChoiceResult.
 */
package com.google.mediapipe.tasks.decision

import android.content.Context
import java.io.RandomAccessFile
import kotlin.math.exp
import kotlin.math.sqrt

enum class DecisionMakerDelegate { CPU }

class DecisionMakerOptions(val modelPath: String, val maxNumTokens: Int, val delegate: DecisionMakerDelegate) {
    class Builder {
        private var modelPath = ""
        private var maxNumTokens = 256
        private var delegate = DecisionMakerDelegate.CPU
        fun setModelPath(path: String) = apply { modelPath = path }
        fun setMaxNumTokens(n: Int) = apply { maxNumTokens = n }
        fun setDelegate(d: DecisionMakerDelegate) = apply { delegate = d }
        fun build() = DecisionMakerOptions(modelPath, maxNumTokens, delegate)
    }

    companion object {
        @JvmStatic fun builder() = Builder()
    }
}

class ChoiceQuestion private constructor(val choices: Map<String, String>, val question: String) {
    companion object {
        @JvmStatic fun withDescriptions(choices: Map<String, String>, question: String = "") =
            ChoiceQuestion(choices, question)
    }
}

class DecisionMaker private constructor(private val model: RandomAccessFile, private val maxNumTokens: Int) {
    /** Nothing to warm up here. */
    fun prewarm(question: ChoiceQuestion) = Unit

    fun evaluate(text: String, question: ChoiceQuestion): ChoiceResult {
        val t = grams(text.split(Regex("\\s+")).take(maxNumTokens).joinToString(" "))
        val scores = question.choices.mapValues { (k, d) ->
            val c = grams("$k $d")
            exp((t intersect c).size / sqrt(t.size * c.size.toDouble()).coerceAtLeast(1.0) / 0.05)
        }
        val sum = scores.values.sum()
        val probabilities = scores.mapValues { (it.value / sum).toFloat() }
        val best = probabilities.maxBy { it.value }
        return ChoiceResult(best.key, probabilities, best.value)
    }

    fun close() = model.close()

    private fun grams(s: String): Set<String> {
        val t = " " + s.lowercase().replace(Regex("[^\\p{L}\\p{N}]+"), " ").trim() + " "
        return (0..t.length - 3).map { t.substring(it, it + 3) }.toSet()
    }

    companion object {
        @JvmStatic fun createFromOptions(context: Context, options: DecisionMakerOptions) =
            DecisionMaker(RandomAccessFile(options.modelPath, "r"), options.maxNumTokens)
    }
}
