/*
 * Defines fixed launcher colors as one shared object of Compose Color values, each written as
 * 0xAARRGGBB.
 */
package com.calteto.arka.launcher.ui

import androidx.compose.ui.graphics.Color

/** Launcher color palette. */
object Orbit {
    /**
     * Every value here starts with alpha FF, so all colors are fully opaque.
     */
    val void = Color(0xFF07090D)
    val hull = Color(0xFF0D1117)
    val hullElevated = Color(0xFF141A24)
    val bone = Color(0xFFEAEFF5)
    val mist = Color(0xFF8E9BAE)
    val lime = Color(0xFFB8FF3B)
    val onLime = Color(0xFF081200)
    val ice = Color(0xFF7CE8FF)
    val wire = Color(0xFF232D3F)
}
