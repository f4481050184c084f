package com.calteto.arka.launcher.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import kotlin.math.roundToInt

private suspend fun settleArcPosition(pos: Animatable<Float, AnimationVector1D>) {
    // Rounds to the nearest whole position, so 2.6 animates to 3.0 over 220 ms.
    pos.animateTo(pos.value.roundToInt().toFloat(), tween(220))
}
