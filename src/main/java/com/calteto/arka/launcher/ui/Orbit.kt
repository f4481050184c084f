package com.calteto.arka.launcher.ui

import androidx.compose.ui.graphics.Color

/** Launcher color palette. */
object Orbit {
    /**
     * Values are ARGB hex with alpha FF, so every palette color is fully opaque.
     */
    val Void = Color(0xFF07090D)
    val Hull = Color(0xFF0D1117)
    val HullElevated = Color(0xFF141A24)
    val Bone = Color(0xFFEAEFF5)
    val Mist = Color(0xFF8E9BAE)
    val Lime = Color(0xFFB8FF3B)
    val OnLime = Color(0xFF081200)
    val Ice = Color(0xFF7CE8FF)
    val Wire = Color(0xFF232D3F)
}
