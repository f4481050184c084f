package com.calteto.arka.launcher.ui

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawOutline
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.text.ExperimentalTextApi
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontVariation
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.calteto.arka.launcher.R

import kotlin.math.cos
import kotlin.math.sin

// Inter from the bundled variable font, one entry per weight.
@OptIn(ExperimentalTextApi::class)
private fun interFont(weight: Int) = Font(
    R.font.inter, FontWeight(weight),
    variationSettings = FontVariation.Settings(FontVariation.weight(weight)),
)

val Inter = FontFamily(
    interFont(300), interFont(400), interFont(500), interFont(600), interFont(700)
)

/**
 * alpha multiplies the colour's own alpha instead of replacing it. lineHeight is 1.35 × size, for
 * example 15sp gives 20.25sp.
 */
fun text(
    size: TextUnit = 15.sp,
    weight: Int = 400,
    color: Color = Color.White,
    alpha: Float = 1f,
    tracking: TextUnit = 0.sp,
    align: TextAlign? = null,
): TextStyle = TextStyle(
    fontFamily = Inter,
    fontWeight = FontWeight(weight),
    fontSize = size,
    lineHeight = size * 1.35f,
    letterSpacing = tracking,
    textAlign = align ?: TextAlign.Unspecified,
    color = color.copy(alpha = color.alpha * alpha),
)

val SoftShadow = Shadow(Color(0x66140A3C), Offset(0f, 1f), 12f)

/** Translucent dark tint for glass surfaces. */
val GlassTint = Color(0x5A07090D)

/**
 * Equality covers all four fields; the class is visible only in this file.
 */
private data class Blob(val x: Float, val y: Float, val rx: Float, val color: Color)

/** Radial-gradient blobs and the vertical background gradient of each ambient wallpaper. */
private fun blobs(w: Wallpaper): Pair<List<Blob>, List<Color>> = when (w) {
    Wallpaper.SENJA -> listOf(
        Blob(0.85f, 0.12f, 0.75f, Color(0xFFFF8A5C)),
        Blob(0.10f, 0.40f, 0.70f, Color(0xFFFF4F9A)),
        Blob(0.70f, 0.75f, 0.90f, Color(0xFF6B5CFF)),
        Blob(0.15f, 0.95f, 0.75f, Color(0xFF25C4D8)),
    ) to listOf(Color(0xFF3A1D6E), Color(0xFF241452), Color(0xFF14103A))
    Wallpaper.LAUT -> listOf(
        Blob(0.80f, 0.10f, 0.75f, Color(0xFF6FF0D4)),
        Blob(0.10f, 0.45f, 0.70f, Color(0xFF2F8CFF)),
        Blob(0.75f, 0.80f, 0.90f, Color(0xFF1A4FD6)),
    ) to listOf(Color(0xFF0D3A6B), Color(0xFF0A2550), Color(0xFF071A3A))
    // ORBITAL shares this set, though drawWallpaper draws it with drawOrbital instead.
    Wallpaper.MALAM, Wallpaper.ORBITAL -> listOf(
        Blob(0.80f, 0.15f, 0.70f, Color(0xFF5A3CFF)),
        Blob(0.15f, 0.60f, 0.65f, Color(0xFFC23CFF)),
        Blob(0.70f, 0.95f, 0.75f, Color(0xFF1FB6FF)),
    ) to listOf(Color(0xFF120C2A), Color(0xFF0B0820), Color(0xFF0B0820))
}

fun DrawScope.drawWallpaper(w: Wallpaper) {
    // ORBITAL returns here, so its entry in blobs() is never drawn by this function.
    if (w == Wallpaper.ORBITAL) {
        drawOrbital()
        return
    }
    val (list, bg) = blobs(w)
    // The background goes down first and the blobs are layered over it in list order.
    drawRect(Brush.verticalGradient(bg))
    list.forEach { b ->
        val cx = size.width * b.x
        val cy = size.height * b.y
        // The gradient radius equals the circle radius, so each blob fades to zero exactly at its
        // edge. Radius scales with width only, so blobs stay round on any aspect ratio.
        drawCircle(
            brush = Brush.radialGradient(listOf(b.color, b.color.copy(alpha = 0f)), Offset(cx, cy), size.width * b.rx),
            radius = size.width * b.rx,
            center = Offset(cx, cy),
        )
    }
}

@Suppress("ModifierComposed")

/** Frosted layer drawn behind the content: a hull fill, a faint top sheen and a 1dp rim.
 *  [tinted] uses the hull colour with an ice rim; plain uses the elevated hull with a grey
 *  rim. [elevation] is not used for drawing. */
fun Modifier.glass(
    shape: androidx.compose.ui.graphics.Shape,
    tinted: Boolean = false,
    elevation: Dp = 14.dp,
    shadow: Dp = elevation,
    blur: Dp = shadow,
    active: Boolean = tinted,
) =
    this.drawBehind {
            // The outline is built once and reused for fill, sheen and rim, in that order, so the
            // rim stays on top.
            val outline = shape.createOutline(size, layoutDirection, this)
            drawOutline(
                outline,
                color = if (active) Orbit.hull.copy(alpha = 0.92f) else Orbit.hullElevated.copy(alpha = 0.86f),
            )
            // top sheen
            drawOutline(
                outline,
                brush = Brush.verticalGradient(
                    listOf(Color.White.copy(alpha = 0.05f), Color.Transparent), endY = size.height * 0.5f
                ),
            )
            drawOutline(
                outline,
                color = if (active) Orbit.ice.copy(alpha = 0.28f) else Color(0xFF2E3A50),
                style = Stroke(1.dp.toPx()),
            )
        }

@Suppress("ModifierComposed")

@Composable
fun GlassBox(
    modifier: Modifier = Modifier,
    radius: Dp = 28.dp,
    tinted: Boolean = true,
    corner: Dp = radius,
    cornerRadius: Dp = corner,
    content: @Composable BoxScope.() -> Unit,
) {
    // Any radius of 999dp or more is treated as a request for a fully round shape.
    val shape = if (cornerRadius >= 999.dp) CircleShape else RoundedCornerShape(cornerRadius)
    Box(modifier.glass(shape, tinted), content = content)
}

/** Orbital core at icon size. When not [alive] it is drawn once with fixed phases; when
 *  alive, spin, counter-rotation, orbit and pulse animate. [level] (0..1) brightens and
 *  enlarges the core. */
@Composable
fun Orb(
    size: Dp,
    modifier: Modifier = Modifier,
    alive: Boolean = false,
    level: Float = 0f,
    speaking: Boolean = alive,
    animated: Boolean = speaking,
    live: Boolean = animated,
    listening: Boolean = live,
) {
    if (!listening) {
        // A static pose. pulse 1 is the neutral scale and the phases are fixed, so no transition
        // is created.
        Canvas(modifier.size(size)) { drawOrbitalCore(0.12f, 0.6f, 0.18f, 1f, level) }
        return
    }
    // Each motion runs at its own period.
    val t = rememberInfiniteTransition("orb")
    val spin by t.animateFloat(0f, 1f, infiniteRepeatable(tween(1600, easing = LinearEasing)), label = "spin")
    // drift counts down from 1 to 0, so rotations driven by it run opposite to spin.
    val drift by t.animateFloat(1f, 0f, infiniteRepeatable(tween(2600, easing = LinearEasing)), label = "counter")
    val orb by t.animateFloat(0f, 1f, infiniteRepeatable(tween(2200, easing = LinearEasing)), label = "orbit")
    val pulse by t.animateFloat(
        0.94f, 1.06f,
        infiniteRepeatable(tween(900, easing = FastOutSlowInEasing), RepeatMode.Reverse), label = "pulse",
    )
    Canvas(modifier.size(size)) { drawOrbitalCore(spin, drift, orb, pulse, level) }
}

// --- orbital core -----------------------------------------------------------------
//
// A background glow, a rotating tick ring, a spinning lime arc, a counter-rotating ice
// arc, a satellite on a tilted orbit and a pulsing core.  Below 32dp the tick ring, the
// inner arc and the orbit ellipse are skipped.

private fun DrawScope.drawOrbitalCore(spin: Float, drift: Float, orb: Float, pulse: Float, level: Float) {
    // Based on the smaller side, so every part fits in a non-square canvas.
    val r = size.minDimension / 2f
    val c = center
    // Below 32dp the tick ring, inner arc and orbit ellipse are skipped. The remaining parts use
    // larger fractions of r so they stay legible.
    val tiny = size.minDimension < 32.dp.toPx()
    // Clamped so an out-of-range level cannot push the glow alpha or core size beyond their
    // intended ranges.
    val lv = level.coerceIn(0f, 1f)
    val lime = Orbit.lime; val ice = Orbit.ice

    // --- background glow ---------------------------------------------------------
    drawCircle(
        brush = Brush.radialGradient(
            listOf(lime.copy(alpha = 0.30f + lv * 0.25f), ice.copy(alpha = 0.10f), Color.Transparent),
            c, r,
        ),
        radius = r,
    )

    // --- ring of ticks, every ninth one major -------------------------------------
    if (!tiny) {
        // 36 ticks at 10° apart; k % 9 == 0 makes 0°, 90°, 180° and 270° the major ticks. drift
        // runs 1 to 0, so the ring turns backwards by 90° per cycle and the ticks line up when it
        // restarts.
        withTransform({ rotate(drift * 90f, c) }) {
            repeat(36) { k ->
                val major = k % 9 == 0
                val a = Math.toRadians(k * 10.0)
                val ro = r * 0.97f
                val ri = ro - r * (if (major) 0.11f else 0.05f)
                drawLine(
                    ice.copy(alpha = if (major) 0.75f else 0.28f),
                    c + Offset(cos(a).toFloat(), sin(a).toFloat()) * ri,
                    c + Offset(cos(a).toFloat(), sin(a).toFloat()) * ro,
                    strokeWidth = (if (major) 1.6f else 1f).dp.toPx(), cap = StrokeCap.Round,
                )
            }
        }
    }

    // --- spinning lime ring with a 130° sweep arc and a white head ------------------
    val ringRadius = r * (if (tiny) 0.86f else 0.76f)
    val arcWidth = r * (if (tiny) 0.12f else 0.07f)
    withTransform({ rotate(spin * 360f, c) }) {
        drawCircle(lime.copy(alpha = 0.10f), radius = ringRadius, center = c, style = Stroke(arcWidth * 0.5f))
        // The 0.36 stop is about 130/360, the end of the 130° sweep. The arc brightens towards its
        // head and is transparent past it.
        drawArc(
            Brush.sweepGradient(0f to Color.Transparent, 0.36f to lime, 0.37f to Color.Transparent, center = c),
            0f, 130f, false, c - Offset(ringRadius, ringRadius), Size(ringRadius * 2f, ringRadius * 2f),
            style = Stroke(arcWidth, cap = StrokeCap.Round),
        )
        // The head sits at 130°, the same angle where the sweep arc ends.
        val head = Math.toRadians(130.0)
        drawCircle(Color.White, arcWidth * 0.75f, c + Offset(cos(head).toFloat(), sin(head).toFloat()) * ringRadius)
    }

    // --- counter-rotating inner ice arc -------------------------------------------
    if (!tiny) withTransform({ rotate(drift * 360f, c) }) {
        // As with the lime arc, the 0.25 stop equals 90/360, so the ice arc brightens toward its
        // 90° end.
        drawArc(
            Brush.sweepGradient(0f to Color.Transparent, 0.25f to ice, 0.26f to Color.Transparent, center = c),
            0f, 90f, false, c - Offset(r * 0.6f, r * 0.6f), Size(r * 1.2f, r * 1.2f),
            style = Stroke(arcWidth * 0.6f, cap = StrokeCap.Round),
        )
    }

    // --- satellite on a tilted elliptical orbit, behind the core on the far side ----
    val bigR = r * (if (tiny) 0.92f else 0.9f)
    val bigY = r * 0.30f
    val tilt = Math.toRadians(-28.0)
    val ang = orb * 2.0 * Math.PI
    val bx = bigR * cos(ang); val by = bigY * sin(ang)
    // Rotates (bx, by) by tilt with the standard 2D rotation. This matches the rotate(-28°) used
    // for the orbit ellipse, so the satellite stays on the drawn ellipse.
    val satellite = c + Offset(
        ((bx * cos(tilt)) - (by * sin(tilt))).toFloat(),
        ((bx * sin(tilt)) + (by * cos(tilt))).toFloat(),
    )
    // sin(ang) > 0 is the lower half of the untilted ellipse, since screen y points down. That
    // half counts as the front, so the satellite is drawn after the core at full alpha.
    // Otherwise it is drawn before the core at 0.45 alpha and the core hides it.
    val satelliteInFront = sin(ang) > 0.0
    val satelliteRadius = r * (if (tiny) 0.12f else 0.075f)
    if (!tiny) withTransform({ rotate(Math.toDegrees(tilt).toFloat(), c) }) {
        drawOval(
            ice.copy(alpha = 0.22f), c - Offset(bigR, bigY), Size(bigR * 2f, bigY * 2f),
            style = Stroke(1.dp.toPx()),
        )
    }
    if (!satelliteInFront) drawSatellite(ice, satellite, satelliteRadius, 0.45f)

    // --- pulsing core: glow, lit sphere and a thin rim ------------------------------
    val core = r * (if (tiny) 0.46f else 0.34f) * pulse * (lv * 0.28f + 1f)
    drawCircle(
        brush = Brush.radialGradient(listOf(lime.copy(alpha = 0.55f), Color.Transparent), c, core * 1.9f),
        radius = core * 1.9f,
        center = c,
    )
    drawCircle(
        brush = Brush.radialGradient(
            0f to Color.White, 0.18f to Color(0xFFEFFFD0), 0.45f to lime, 0.8f to ice, 1f to Color(0xFF0E3A44),
            center = c + Offset(-core * 0.35f, -core * 0.4f), radius = core * 1.5f,
        ),
        radius = core,
        center = c,
    )
    drawCircle(Color.White.copy(alpha = 0.4f), core, c, style = Stroke(0.8.dp.toPx()))
    if (satelliteInFront) drawSatellite(ice, satellite, satelliteRadius, 1f)
}

private fun DrawScope.drawSatellite(c: Color, center: Offset, r: Float, a: Float) {
    // The halo extends to three times the satellite radius and fades to transparent.
    drawCircle(Brush.radialGradient(listOf(c.copy(alpha = a * 0.6f), Color.Transparent), center, r * 3f), r * 3f, center)
    drawCircle(Color.White.copy(alpha = a), r, center)
}

@Composable
fun HomeTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = darkColorScheme(
            primary = Orbit.lime, onPrimary = Orbit.onLime,
            background = Orbit.void, surface = Orbit.hull, onSurface = Orbit.bone,
        ),
        content = content,
    )
}
