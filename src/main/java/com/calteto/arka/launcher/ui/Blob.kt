package com.calteto.arka.launcher.ui

import androidx.compose.ui.graphics.Color

/**
 * Equality covers all four fields; the class is visible only in this file.
 */
private data class Blob(val x: Float, val y: Float, val rx: Float, val color: Color)
