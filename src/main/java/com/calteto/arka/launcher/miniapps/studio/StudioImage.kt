package com.calteto.arka.launcher.miniapps.studio

import java.io.File

/** A generated picture on disk, with the settings it was made with. */
data class StudioImage(
    val file: File,
    val prompt: String,
    val seed: Long,
    val size: Int,
    val steps: Int,
    val seconds: Int,
    val createdAt: Long,
    val style: String = "none",
    val mood: String = "none",
    val fullPrompt: String = prompt,
)
