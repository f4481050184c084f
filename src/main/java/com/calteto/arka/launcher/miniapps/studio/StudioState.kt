package com.calteto.arka.launcher.miniapps.studio

import android.graphics.Bitmap

/**
 * All fields are val, so each update is a copy() that yields a new state. Generated equals()
 * covers every field, and Bitmap compares by reference, so a new selectedBitmap with identical
 * pixels still counts as a change. Download progress starts at 0 of BonsaiAssets.TOTAL_BYTES.
 */
data class StudioState(
    // lifecycle
    val phase: StudioPhase = StudioPhase.CHECKING,
    val freeBytes: Long = 0L,
    // download
    val downloaded: Long = 0,
    val total: Long = BonsaiAssets.TOTAL_BYTES,
    val speed: Long = 0,
    // create
    val prompt: String = "",
    val steps: Int = 4,
    val size: Int = 256,
    val has512: Boolean = false,
    // ── extra download ───────────────────────────────────────────────────
    val downloading512: Boolean = false,
    val downloaded512: Long = 0,
    val speed512: Long = 0,
    // ── Quick Styles ─────────────────────────────────────────────────────
    val style: String = "none",
    val mood: String = "none",
    val variations: Int = 1,
    val seedText: String = "",
    val showAdvanced: Boolean = false,
    // ── Enhance Prompt ───────────────────────────────────────────────────
    val enhancing: Boolean = false,
    val enhanceStatus: String = "",
    val previousPrompt: String? = null,
    // generate
    val currentIndex: Int = 0,
    val count: Int = 0,
    val batch: List<StudioImage> = emptyList(),
    val progressText: String = "",
    val progress: Float = 0f,
    val elapsedSeconds: Int = 0,
    val etaSeconds: Int? = null,
    // result / library / system
    val selectedImage: StudioImage? = null,
    val selectedBitmap: Bitmap? = null,
    val history: List<StudioImage> = emptyList(),
    val inUse: Boolean = false,
    val notice: String = "",
    val error: String = "",
)
