/*
 * Immutable snapshot of the cutout screen that the view model publishes and the UI renders. A
 * non-empty busy blocks taps and shows a progress overlay, while status and error are separate
 * message lines.
 */
package com.calteto.arka.launcher.miniapps.cutout

import android.graphics.Bitmap
import java.io.File

data class CutoutState(
    val phase: CutoutPhase = CutoutPhase.CHECKING,
    val downloaded: Long = 0,
    val total: Long = CutoutAssets.totalBytes,
    val speed: Long = 0,
    val photo: Bitmap? = null,
    val result: Bitmap? = null,     // hasil potong (alpha)
    val coverage: Float = 0f,
    val busy: String = "",          // jika TIDAK kosong ⇒ ada operasi berjalan
    val grabMs: Long = 0,           // durasi operasi terakhir, ms
    val mode: TouchMode = TouchMode.ADD,
    val canUndo: Boolean = false,
    val outline: Boolean = true,
    val emoji: String = StickerPack.DEFAULT_EMOJI,
    val stickers: List<File> = emptyList(),
    val status: String = "",        // pesan sekali-tampil
    val error: String = ""
)
