package com.google.mediapipe.tasks.decision

/**
 * Result of a decision classification.
 *
 * @param selectedKey The key of the selected choice.
 * @param probabilities Map of choice keys to their probabilities.
 * @param confidence The confidence score of the selection.
 * @param predictionSet Keys, in descending order of probability, whose
 *   cumulative probability first reaches a coverage of 0.9.
 */
data class ChoiceResult @JvmOverloads constructor(
    val selectedKey: String,
    val probabilities: Map<String, Float>,
    val confidence: Float,
    val predictionSet: List<String> =
        computePredictionSet(probabilities)
) {
    constructor(
        selectedKey: String,
        keys: Array<String>,
        probabilityValues: FloatArray,
        confidence: Float
    ) : this(
        selectedKey = selectedKey,
        probabilities = buildMap(keys.size) {
            // Values beyond the number of keys are ignored. A repeated key keeps its last value.
            for (i in keys.indices) {
                // Keys without a matching value get a probability of 0.
                put(keys[i], if (i < probabilityValues.size) probabilityValues[i] else 0f)
            }
        },
        confidence = confidence
    )

    companion object {
        internal fun computePredictionSet(
            probabilities: Map<String, Float>,
            coverage: Float = 0.9f
        ): List<String> {
            if (probabilities.isEmpty()) return emptyList()
            // Equal probabilities are ordered by key, so the result is deterministic.
            val sorted = probabilities.entries.sortedWith(
                compareByDescending<Map.Entry<String, Float>> { it.value }.thenBy { it.key }
            )
            var mass = 0f
            // With a coverage of 0 or less, only the top key is returned.
            val requiredMass = coverage.coerceIn(0f, 1f)
            val selectedKeys = ArrayList<String>(sorted.size)
            for (entry in sorted) {
                selectedKeys.add(entry.key)
                mass += entry.value
                // The key is added before the check, so the entry that crosses the threshold is
                // included and the set always has at least one key. If the masses never reach
                // coverage, every key is returned. With a=0.5, b=0.45, c=0.05, the sums are 0.5
                // then 0.95, giving [a, b].
                if (mass >= requiredMass) break
            }
            return selectedKeys
        }
    }
}
