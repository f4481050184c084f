package com.calteto.arka.launcher.miniapps.detect

import android.graphics.RectF

/**
 * One detection: label and score from its top category.
 */
data class Found(
    val label: String,
    val score: Float,
    val box: RectF,         // ternormalisasi 0..1 relatif frame analisis
)
