/*
 * Renders a horizontal row of four ring gauges fed by a polling loop. SystemGauges calls
 * SystemStats.read on the IO dispatcher every two seconds, but only while the lifecycle is
 * RESUMED, and it shows nothing until the first sample arrives. Each sample's four Gauge values go
 * to GaugeCell. GaugeCell derives a truncated percentage from the gauge's fraction, draws a
 * 270-degree track plus a proportional arc, and turns orange when the gauge's warn flag is set. A
 * null fraction leaves only the track and shows a dash.
 */
package com.calteto.arka.launcher.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Bar status-sistem kompak: CPU · RAM · DISK · BAT sebagai cincin
 * + detail. Cincin men-sweep proporsional; warna aksen per sel, oranye saat
 * gauge memberi peringatan. Polling ringan tiap 2 detik — hanya saat layar di depan.
 */
@Composable
fun SystemGauges(modifier: Modifier = Modifier) {
    val context = LocalContext.current
    val lifecycle = LocalLifecycleOwner.current.lifecycle

    // State starts as null. repeatOnLifecycle cancels the polling block when the lifecycle drops
    // below RESUMED and restarts it on the next resume, so sampling stops while the screen is in
    // the background.
    val loadState = produceState<SystemLoad?>(null) {
        lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            while (true) {
                // The read runs off the main thread, and assigning the result to value triggers
                // recomposition of the row.
                value = withContext(Dispatchers.IO) { SystemStats.read(context) }
                delay(2000)
            }
        }
    }
    // Until the first read completes, the composable emits nothing, so the row takes no space.
    val load = loadState.value ?: return

    Row(
        modifier = modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically
    ) {
        GaugeCell("CPU", load.cpu, Orbit.lime)
        GaugeCell("RAM", load.ram, Orbit.ice)
        GaugeCell("DISK", load.storage, Color(0xFFB18CFF))
        GaugeCell("BAT", load.battery, Color(0xFF6FF0B0))
    }
}

/**
 * Each cell gets weight 1, so the four cells share the row width equally.
 */
@Composable
private fun RowScope.GaugeCell(label: String, gauge: Gauge, accent: Color) {
    val fraction = gauge.fraction
    val color = if (gauge.warn) Color(0xFFFF8A5C) else accent
    // The percentage is truncated, not rounded: 0.456 gives 45. A null fraction stays null.
    val pct = fraction?.let { (it * 100).toInt() }

    Row(
        modifier = Modifier
            .weight(1f)
            .semantics {
                // Screen readers hear the percentage, or the unavailable phrase when there is
                // none, followed by the gauge's own label.
                contentDescription = "$label ${pct?.let { "$it persen" } ?: "tidak tersedia"}, ${gauge.label}"
            },
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(contentAlignment = Alignment.Center, modifier = Modifier.size(36.dp)) {
            Canvas(modifier = Modifier.size(36.dp)) {
                val stroke = 3.5.dp.toPx()
                // Insetting by half the stroke keeps the round-capped line inside the 36 dp
                // canvas, and the arc box shrinks by a full stroke to match.
                val inset = stroke / 2
                val arcSize = Size(size.width - stroke, size.height - stroke)
                // Starting at 135 degrees and sweeping 270 degrees clockwise leaves a 90-degree
                // opening at the bottom.
                val start = 135f
                val sweepFull = 270f
                drawArc(
                    color = Orbit.wire,
                    startAngle = start,
                    sweepAngle = sweepFull,
                    useCenter = false,
                    topLeft = Offset(inset, inset),
                    size = arcSize,
                    style = Stroke(width = stroke, cap = StrokeCap.Round)
                )
                if (fraction != null) {
                    // The fraction is clamped, so zero still draws a 2.7-degree dot and values
                    // above one stop at the end of the track. For example, 0.5 sweeps 135 degrees.
                    drawArc(
                        color = color,
                        startAngle = start,
                        sweepAngle = sweepFull * fraction.coerceIn(0.01f, 1f),
                        useCenter = false,
                        topLeft = Offset(inset, inset),
                        size = arcSize,
                        style = Stroke(width = stroke, cap = StrokeCap.Round)
                    )
                }
            }
            // Shows a dash when the gauge has no fraction.
            Text(pct?.toString() ?: "—", style = mono(11.sp, 700, Orbit.bone, 0.sp))
        }
        Column {
            // The label uses the same warning-or-accent color as the arc.
            Text(label, style = mono(10.sp, 600, color, letterSpacing = 1.2.sp), maxLines = 1)
            Text(
                gauge.label,
                style = mono(9.sp, 400, Orbit.mist, 0.sp),
                maxLines = 1,
                overflow = TextOverflow.Clip
            )
        }
    }
}
