/*
 * Holds the Scribe UI as one immutable snapshot that the view model replaces through copy on every
 * change.
 */
package com.calteto.arka.launcher.miniapps.scribe

import com.calteto.arka.launcher.miniapps.ModelPhase

/**
 * progress stays -1 until processing sets a fraction.
 */
data class ScribeState(
    val phase: ModelPhase = ModelPhase.LOADING,
    val modelLabel: String = "",
    val screen: ScribeScreen = ScribeScreen.HOME,
    val notes: List<ScribeNote> = emptyList(),
    val current: ScribeNote? = null,
    val level: Float = 0f,
    val recordedSec: Int = 0,
    val step: String = "",
    val progress: Float = -1f,
    val partial: String = "",
    val speaking: Boolean = false,
    val notice: String = "",
    val error: String = "",
)
