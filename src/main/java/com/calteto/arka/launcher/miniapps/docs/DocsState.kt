/*
 * Holds one immutable snapshot of the Docs state, changed by copying it with new field values.
 */
package com.calteto.arka.launcher.miniapps.docs

import com.calteto.arka.launcher.miniapps.ModelPhase

/**
 * Defaults give the starting point: LOADING phase, no documents or current one, and empty texts
 * and lists.
 */
data class DocsState(
    val phase: ModelPhase = ModelPhase.LOADING,
    val modelLabel: String = "",
    val docs: List<DocMeta> = emptyList(),
    val current: DocMeta? = null,
    val qa: List<DocQA> = emptyList(),
    val progress: String = "",
    val question: String = "",
    val shown: String = "",
    val answer: String = "",
    val step: String = "",
    val sources: List<String> = emptyList(),
    val error: String = "",
)
