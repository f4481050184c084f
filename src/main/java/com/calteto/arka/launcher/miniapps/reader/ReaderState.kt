/*
 * Immutable snapshot of the reader's UI. It holds the load phase, the screen shown, the input, the
 * saved readings and the open one, job status and progress, question-and-answer text and speech
 * flags. Every field has a default, and progress -1 marks an indeterminate bar.
 */
package com.calteto.arka.launcher.miniapps.reader

data class ReaderState(
    val phase: ReaderPhase = ReaderPhase.LOADING,
    val modelName: String = "",
    val screen: ReaderScreen = ReaderScreen.HOME,
    val input: String = "",
    val length: SummaryLength = SummaryLength.MEDIUM,
    val readings: List<Reading> = emptyList(),
    val current: Reading? = null,
    val status: String = "",
    val progress: Float = -1f,
    val partial: String = "",
    val error: String = "",
    val question: String = "",
    val asked: String = "",
    val answer: String = "",
    val speaking: Boolean = false,
    val message: String = "",
    val query: String = "",
)
