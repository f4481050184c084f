package com.calteto.arka.launcher.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

private suspend fun animateRingPosition(pos: Animatable<Float, AnimationVector1D>, i: Int, n: Int) {
    // Moves by the ringDiff offset from the current value over 220 ms, rather than straight to i.
    pos.animateTo(pos.value + ringDiff(i, pos.value, n), tween(220))
}
