package com.calteto.arka.launcher.miniapps.music

/**
 * Default state starts in CHECKING with the full asset size as total, so a fresh screen shows zero
 * of the whole download. running is false when job is null or stale.
 */
data class MusicState(
    val phase: MusicPhase = MusicPhase.CHECKING,
    val downloaded: Long = 0L,
    val total: Long = MusicAssets.TOTAL_BYTES,
    val speedBps: Long = 0L,
    val freeBytes: Long = 0L,
    val supported: Boolean = true,
    // ── Studio (compose form) ──
    val title: String = "",
    val caption: String = "",
    val lyrics: String = "",
    val instrumental: Boolean = false,
    val durationSec: Int = 30,
    val language: String = "id",
    val voice: Voice = Voice.AUTO,
    val writingLyrics: Boolean = false,
    // ── The single active job (or null) and the persisted library ──
    val job: Job? = null,
    val songs: List<Song> = emptyList(),
    // ── Player ──
    val playing: String? = null,
    val paused: Boolean = false,
    val positionMs: Int = 0,
    val lengthMs: Int = 0,
    // ── Engine ──
    val engineBusy: Boolean = false,
    val freeRam: Long = 0L,
    // A transient one-line note the UI may show.
    val notice: String = "",
    val error: String = "",
) {
    /** True while a job is running and not stale. */
    val running: Boolean get() = job != null && job.state == JobState.RUNNING && !job.stale
}
