package com.calteto.arka.launcher.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.calteto.arka.launcher.R

val Mono = FontFamily(
    Font(R.font.jetbrains_mono_regular, FontWeight.Normal),
    Font(R.font.jetbrains_mono_medium, FontWeight.Medium),
    Font(R.font.jetbrains_mono_medium, FontWeight.SemiBold),
    Font(R.font.jetbrains_mono_bold, FontWeight.Bold),
)

/** Label-scale readout — status lines, caps, details. */
fun mono(
    size: TextUnit = 12.sp,
    weight: Int = 400,
    color: Color = Orbit.mist,
    tracking: TextUnit = 0.6.sp,
    align: TextAlign? = null,
    letterSpacing: TextUnit = tracking,
    spacing: TextUnit = letterSpacing,
    letter: TextUnit = spacing,
    stretch: TextUnit = letter,
) = TextStyle(
    fontFamily = Mono,
    fontWeight = FontWeight(weight),
    fontSize = size,
    letterSpacing = stretch,
    color = color,
    textAlign = align ?: TextAlign.Unspecified,
    lineHeight = size * 1.45f,
)

/** Big display — app labels, the readout. */
fun display(
    size: TextUnit,
    weight: Int = 700,
    color: Color = Orbit.bone,
    tracking: TextUnit = (-0.4).sp,
) = text(size, weight, color, tracking = tracking).copy(
    lineHeight = size * 1.2f,
)

// ── Surfaces ───────────────────────────────────────────────────

/** Beveled-panel surface: dark fill, single hairline rim. The hairline
 *  rim is THE look — keep rims thin and subtle, never glowing. */
fun Modifier.hud(
    shape: Shape,
    fill: Color = Orbit.hull.copy(alpha = 0.9f),
    rim: Color = Orbit.wire,
    rimWidth: Dp = 1.dp,
    edge: Color = rim,
    stroke: Color = edge,
) = this
    .clip(shape)
    .background(fill)
    .border(rimWidth, stroke, shape)

// ── The orbital backdrop ───────────────────────────────────────
// A star-chart across the whole panel: two offset nebula blooms, one
// central glow, an orbital rule grid of rings and radial axes, and a
// top/bottom vignette.
fun DrawScope.drawOrbital() {
    // Layers paint over earlier ones, so the void base must come first and the vignette last,
    // where it darkens blooms and rules alike.
    val c = Orbit
    val w = size.width
    val h = size.height
    val center = Offset(w * 0.5f, h * 0.48f)
    // Scales with width, not height: on a 1000-px-wide panel the outer ring has radius 950.
    val radius = w * 0.95f

    // Flat void base.
    drawRect(c.void)

    val cx = center

    // A bloom offset toward the upper-left of the center.
    val tint = Color(0xFF9BF04A)
    // Gradient center and radius match the drawCircle below, so the bloom fades to transparent
    // exactly at the circle edge; changing one without the other leaves a hard rim.
    val tintGlow = Brush.radialGradient(
        listOf(tint.copy(alpha = 0.85f), tint.copy(alpha = 0f)),
        center = cx + Offset(-w * 0.08f, -w * 0.04f), radius = w * 0.3f,
    )
    // At width 1000 this bloom sits 80 px left and 40 px above the center, radius 300.
    drawCircle(tintGlow, w * 0.3f, cx + Offset(-w * 0.08f, -w * 0.04f))

    // A second bloom offset low-right for dimensional depth.
    val depthColor = Color(0xFF7CD8F0)
    val depth = Brush.radialGradient(
        listOf(depthColor.copy(alpha = 0.85f), depthColor.copy(alpha = 0f)),
        center = cx + Offset(w * 0.06f, w * 0.04f), radius = w * 0.34f,
    )
    drawCircle(depth, w * 0.34f, cx + Offset(w * 0.06f, w * 0.04f))

    // Orbital core: a soft glow across the center.
    val cGlow = Brush.radialGradient(
        listOf(Color(0xFF7CE8FF).copy(alpha = 0.18f), Color.Transparent),
        center = cx, radius = w * 0.7f,
    )
    drawCircle(cGlow, w * 0.7f, cx)

    // Orbital rules: faint concentric rings + radial axes.
    val rule = Color(0xFF7C9AA8)
    // Rings at t = 1/14 … 14/14, so the outermost lands exactly on radius and none sits at zero.
    for (i in 1 until 15) {
        val t = i / 14f
        // Rings 3, 6, 9 and 12 get alpha 0.14 instead of 0.10 as major rules.
        drawCircle(
            color = rule.copy(alpha = 0.10f + if (i % 3 == 0) 0.04f else 0f),
            radius = radius * t,
            center = cx,
            style = Stroke(width = 1f),
        )
    }
    // 16 spokes × 22.5° cover the full 360°.
    repeat(16) { k ->
        val ang = Math.toRadians(k * 22.5).toFloat()
        // Spokes start at 0.14 × radius, leaving the core clear, and run to 1.6 × radius.
        drawLine(
            color = rule.copy(alpha = 0.09f),
            start = cx + Offset(kotlin.math.cos(ang), kotlin.math.sin(ang)) * (radius * 0.14f),
            end = cx + Offset(kotlin.math.cos(ang), kotlin.math.sin(ang)) * (radius * 1.6f),
            strokeWidth = 1f,
        )
    }

    // Vignette: darken the top and bottom edges.
    drawRect(
        Brush.verticalGradient(
            colorStops = *arrayOf(0f to c.void.copy(alpha = 0.55f), 0.25f to Color.Transparent,
                0.72f to Color.Transparent, 1f to c.void.copy(alpha = 0.85f)),
        ),
    )
}
