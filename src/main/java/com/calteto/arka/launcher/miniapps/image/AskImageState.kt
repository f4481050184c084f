/*
 * Immutable state value, so any change means building a new instance; the defaults start in
 * LOADING with no bitmap, no ImageQA entries, empty strings and zero time.
 */
package com.calteto.arka.launcher.miniapps.image

import android.graphics.Bitmap
import com.calteto.arka.launcher.miniapps.ModelPhase

data class AskImageState(
    val phase: ModelPhase = ModelPhase.LOADING,
    val modelLabel: String = "",
    val image: Bitmap? = null,
    val preparing: Boolean = false,
    val question: String = "",
    val qa: List<ImageQA> = emptyList(),
    val asking: String = "",
    val answer: String = "",
    val firstTokenMs: Long = 0,
    val error: String = ""
)
