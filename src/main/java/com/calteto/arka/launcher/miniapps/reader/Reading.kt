package com.calteto.arka.launcher.miniapps.reader

/** Satu bacaan yang sudah diringkas. */
data class Reading(
    val id: String,
    val title: String,
    val source: String,
    val text: String,
    val createdAt: Long,
    val points: List<String>,
    val terms: List<Pair<String, String>>,
    val qa: List<QA> = emptyList(),
    val truncated: Boolean = false,
)
