package com.calteto.arka.launcher.miniapps.promptlab

/** State layar. Daftar template di-derive ([shown]) dari query + lastUsed. */
data class LabState(
    val phase: LabPhase = LabPhase.LOADING,
    val modelLabel: String = "",
    val screen: LabScreen = LabScreen.LIST,

    val templates: List<PromptTemplate> = emptyList(),

    val current: PromptTemplate? = null,
    val values: Map<String, String> = emptyMap(),  // jawaban form
    val output: String = "",
    val running: Boolean = false,
    val error: String = "",
    val firstTokenMs: Long = 0,
    val tokensPerSec: Float = 0f,

    val draft: PromptTemplate? = null,       // template dlm editor (baru/edit)
    val draftIsNew: Boolean = false,
    val draftOriginal: PromptTemplate? = null,
    val confirmDiscard: Boolean = false,

    val query: String = "",
) {
    /** Template yg tampil: search di title/description lalu diurut lastUsed DESC
     *  (sub-urut: posisi asli di list). */
    val shown: List<PromptTemplate>
        get() {
            // A blank or whitespace-only query keeps every template, and matching ignores case on
            // both sides.
            val q = query.trim().lowercase()
            // Each template's index is kept before filtering, so ties on lastUsed fall back to the
            // original list position.
            return templates.withIndex()
                .filter { q.isEmpty() || it.value.title.lowercase().contains(q) || it.value.description.lowercase().contains(q) }
                .sortedWith(
                    compareByDescending<IndexedValue<PromptTemplate>> { it.value.lastUsed }
                        .thenBy { it.index },
                )
                .map { it.value }
        }

    /**
     * Without a draft this is never dirty. A draft compared against a null draftOriginal always
     * counts as dirty.
     */
    val draftDirty: Boolean get() = draft != null && draft != draftOriginal
}
