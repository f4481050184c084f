package com.calteto.arka.launcher.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import com.calteto.arka.launcher.AppEntry

/**
 * Equality also compares the onCta and onQuick lambdas, so two stages with identical text can
 * still differ.
 */
private data class Stage(
    val tag: String,
    val icon: ImageVector,
    val title: String,
    val desc: String,
    val cta: String,
    val onCta: () -> Unit,
    val metaTag: String,
    val metaValue: String,
    val meter: Int,
    val quickIcon: ImageVector,
    val quickTitle: String,
    val quickSub: String,
    val onQuick: () -> Unit,
    val placeholder: String,
    val app: AppEntry? = null,
    val tint: Color = Orbit.lime
)
