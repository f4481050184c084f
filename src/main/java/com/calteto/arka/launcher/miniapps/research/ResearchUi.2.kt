package com.calteto.arka.launcher.miniapps.research

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calteto.arka.launcher.miniapps.copyText
import com.calteto.arka.launcher.ui.Orbit
import com.calteto.arka.launcher.ui.hud
import com.calteto.arka.launcher.ui.mono
import com.calteto.arka.launcher.ui.text

private val Tint = Color(0xFF8CF5C8)

private fun copyReport(context: Context, research: Research) {
    copyText(context, report(research))
}

@Composable
private fun ResultSources(research: Research, context: Context, stats: Stats?, scored: List<Source>) {
    // A source missing from scored, or any source when stats is null, is drawn as not an outlier.
    // indexOf matches by equality and returns the first position, so equal duplicates share one
    // outlier flag.
    for (source in research.sources) {
        // Outlier indices refer to positions in [scored], not in research.sources.
        val outlier = stats?.outliers?.let { outliers ->
            scored.indexOf(source).takeIf { it >= 0 }?.let { it in outliers }
        } == true
        SourceRow(source, research, context, outlier)
    }
}

@Composable
private fun Card(label: String, content: @Composable () -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .hud(shape = RoundedCornerShape(18.dp), fill = Orbit.hull.copy(alpha = 0.88f))
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text(label, style = mono(10.sp, 600, Tint, 1.6.sp))
        content()
    }
}

/**
 * The caller's modifier comes before the hud and padding, so it sets the tile's outer size. color
 * tints only the value line.
 */
@Composable
private fun Tile(
    label: String,
    value: String,
    sub: String,
    modifier: Modifier,
    color: Color = Orbit.bone,
) {
    Column(
        modifier = modifier
            .hud(shape = RoundedCornerShape(16.dp), fill = Orbit.hullElevated.copy(alpha = 0.9f))
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        Text(label, style = mono(9.sp, 600, Orbit.mist, 1.4.sp))
        // Value and sub stay on one line each, ellipsized, so long text never makes the tile
        // taller.
        Text(value, style = text(19.sp, 700, color), maxLines = 1, overflow = TextOverflow.Ellipsis)
        Text(sub, style = text(11.sp, alpha = 0.55f), maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}
