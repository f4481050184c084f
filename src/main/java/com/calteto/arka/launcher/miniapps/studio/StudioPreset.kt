package com.calteto.arka.launcher.miniapps.studio

/** A style or mood: an id, what to show, and the English hints to append. */
data class StudioPreset(
    val id: String,
    val label: String,
    val suffix: String,
)
