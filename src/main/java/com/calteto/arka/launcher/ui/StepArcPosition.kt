package com.calteto.arka.launcher.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

private suspend fun stepArcPosition(pos: Animatable<Float, AnimationVector1D>, dx: Float, step: Float) {
    // Dragging right lowers the position. For example, dx 60 with step 120 moves back 0.5.
    pos.snapTo(pos.value - dx / step)
}
