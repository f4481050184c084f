/*
 * Groups the detection screen's values in one data class: detected boxes with frame size and
 * inference time, a frozen frame, the selected object and its crop, and model progress and text.
 */
package com.calteto.arka.launcher.miniapps.detect

import android.graphics.Bitmap
import com.calteto.arka.launcher.miniapps.ModelPhase

data class DetectState(
    val ready: Boolean = false,
    val found: List<Found> = emptyList(),
    val frameW: Int = 0, val frameH: Int = 0, val inferMs: Long = 0,
    val frozen: Bitmap? = null,
    val selected: Found? = null, val crop: Bitmap? = null,
    val phase: ModelPhase? = null, val busy: Boolean = false,
    val answer: String = "", val errMsg: String = "",
)
