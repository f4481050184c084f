/*
 * Groups research values into one immutable snapshot: model phase and label, input, history, the
 * current item, run progress and log, question and answer text, and error.
 */
package com.calteto.arka.launcher.miniapps.research

import com.calteto.arka.launcher.miniapps.ModelPhase

/**
 * All fields are vals with defaults, so ResearchState() gives the starting values and any change
 * must make a new instance through copy().
 */
data class ResearchState(
    val phase: ModelPhase = ModelPhase.LOADING,
    val modelLabel: String = "",
    val input: String = "",
    val deep: Boolean = false,
    val history: List<Research> = emptyList(),
    val current: Research? = null,
    val running: Boolean = false,
    val step: String = "",
    val log: List<String> = emptyList(),
    val captcha: Boolean = false,
    val question: String = "",
    val asking: String = "",
    val answer: String = "",
    val error: String = ""
)
