package com.calteto.arka.launcher.router

import com.google.mediapipe.tasks.decision.ChoiceResult
import org.junit.Assert.assertEquals
import org.junit.Test

class ChoiceResultTest {
    @Test
    fun predictionSetTakesKeysByProbabilityUntilNinetyPercent() {
        assertEquals(listOf("a", "b"), ChoiceResult("a", mapOf("c" to 0.05f, "b" to 0.45f, "a" to 0.5f), 0.5f).predictionSet)
        // equal probabilities go by key; keys without a value count 0 and are left out once 0.9 is reached
        val r = ChoiceResult("x", arrayOf("z", "y", "x", "w"), floatArrayOf(0.3f, 0.3f, 0.3f), 0.3f)
        assertEquals(0f, r.probabilities["w"])
        assertEquals(listOf("x", "y", "z"), r.predictionSet)
        assertEquals(emptyList<String>(), ChoiceResult("", emptyMap(), 0f).predictionSet)
    }
}
