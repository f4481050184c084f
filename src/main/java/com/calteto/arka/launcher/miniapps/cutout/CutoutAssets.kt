package com.calteto.arka.launcher.miniapps.cutout

import android.content.Context
import com.calteto.arka.launcher.miniapps.HfAssets

/**
 * Model files pinned to exact commit SHAs.
 */
object CutoutAssets {

    /** Primary: on-device ormbg, no prompt. */
    val AUTO = HfAssets(
        repo = "litert-community/ormbg-LiteRT",
        commit = "8dfdacc4ebceafd4d55195fdbd3baf8470610518",
        dirName = "cutout_ormbg",
        files = mapOf("ormbg.tflite" to 176_240_148L),
    )

    /** Interactive segmenter: tap the thing to keep. */
    val TOUCH = HfAssets(
        repo = "litert-community/MediaPipe-InteractiveSegmenter-MagicTouch",
        commit = "61de3ef0dcf18e1ad21636bb206439dff5cf516d",
        dirName = "cutout_touch",
        files = mapOf("interactive_segmentation.task" to 30_525_312L),
    )

    /** Older BiRefNet model; not counted by [installed] or [totalBytes]. */
    val LEGACY = HfAssets(
        repo = "litert-community/BiRefNet-Lite",
        commit = "01e47453c1bba1a2655106c2efb7d35222c4e464",
        dirName = "cutout",
        files = mapOf("BiRefNet-Lite-fp32.tflite" to 184_001_424L),
    )

    /**
     * Both assets must be present; LEGACY is never checked.
     */
    fun installed(c: Context): Boolean = AUTO.isInstalled(c) && TOUCH.isInstalled(c)

    /**
     * Only AUTO and TOUCH are summed.
     */
    val totalBytes: Long get() = AUTO.totalBytes + TOUCH.totalBytes
}
