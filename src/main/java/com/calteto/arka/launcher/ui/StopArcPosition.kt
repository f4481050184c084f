package com.calteto.arka.launcher.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

/**
 * Cancels any running animation and leaves the value wherever it currently stopped.
 */
private suspend fun stopArcPosition(pos: Animatable<Float, AnimationVector1D>) {
    pos.stop()
}
