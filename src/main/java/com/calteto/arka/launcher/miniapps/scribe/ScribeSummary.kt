package com.calteto.arka.launcher.miniapps.scribe

/** Yang dibaca model dari transkrip sebuah rekaman. */
data class ScribeSummary(
    val title: String,
    val points: List<String>,
    val actions: List<String>,
)
