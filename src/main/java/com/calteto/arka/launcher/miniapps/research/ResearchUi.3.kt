package com.calteto.arka.launcher.miniapps.research

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.clickable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calteto.arka.launcher.ui.Orbit
import com.calteto.arka.launcher.ui.hud
import com.calteto.arka.launcher.ui.mono

private val Warn = Color(0xFFFFC46B)

@Composable
private fun DotPlot(counted: List<Source>, stats: Stats, r: Research) {
  // Every source in counted must have a non-null value, or this throws. Each value keeps its list
  // index, and that index is what is checked against stats.outliers.
  val values = counted.map { it.value!! }
  val min = stats.min
  val max = stats.max
  Column(
    modifier = Modifier
      .fillMaxWidth()
      .hud(RoundedCornerShape(16.dp), Orbit.hullElevated.copy(alpha = 0.9f))
      .padding(12.dp),
    verticalArrangement = Arrangement.spacedBy(6.dp),
  ) {
    Text("SEBARAN NILAI", style = mono(9.sp, 600, Orbit.mist, 1.4.sp))
    Canvas(modifier = Modifier.fillMaxWidth().height(34.dp)) {
      val pad = 10.dp.toPx()
      val w = size.width - pad * 2
      val y = size.height / 2f
      // Maps a value onto the horizontal track between min and max.
      fun x(v: Double): Float {
        // When all values are equal (max == min) every dot sits at the centre, which also avoids
        // dividing by zero. With min 10, max 30 and v 20, t is 0.5, so the dot lands at pad + w/2.
        val t = if (max > min) ((v - min) / (max - min)).toFloat() else 0.5f
        return pad + t * w
      }
      drawLine(Orbit.wire, Offset(pad, y), Offset(pad + w, y), strokeWidth = 2.dp.toPx())
      // The median marker is inset 2px from the top and bottom of the canvas.
      drawLine(
        Orbit.lime,
        Offset(x(stats.median), 2f),
        Offset(x(stats.median), size.height - 2f),
        strokeWidth = 2.dp.toPx(),
      )
      values.forEachIndexed { i, v ->
        drawCircle(
          color = if (i in stats.outliers) Warn else Orbit.ice,
          radius = 5.dp.toPx(),
          center = Offset(x(v), y),
          alpha = 0.85f,
        )
      }
    }
    // Giving min and max equal weights keeps the median label centred between them.
    Row(verticalAlignment = Alignment.Top) {
      Text(
        ResearchText.format(min, r.rupiah, r.unit),
        modifier = Modifier.weight(1f),
        style = mono(10.sp, 500, Orbit.mist),
      )
      Text(
        "median " + ResearchText.format(stats.median, r.rupiah, r.unit),
        style = mono(10.sp, 600, Orbit.lime),
      )
      Text(
        ResearchText.format(max, r.rupiah, r.unit),
        modifier = Modifier.weight(1f),
        style = mono(10.sp, 500, Orbit.mist),
        textAlign = TextAlign.End,
      )
    }
  }
}

@Composable
private fun Ref(r: Research, index: Int, ok: Boolean, context: Context) {
  // Draws nothing when no source has this number.
  val src = r.sources.firstOrNull { it.n == index } ?: return
  val color = if (ok) Orbit.lime else Warn
  Text(
    text = (if (ok) "✓ " else "✕ ") + "[$index] ${src.domain}",
    modifier = Modifier
      .hud(CircleShape, color.copy(alpha = 0.1f), color.copy(alpha = 0.4f))
      .clickable(role = Role.Button) {
        // FLAG_ACTIVITY_NEW_TASK lets this start from a context that is not an Activity.
        context.startActivity(
          Intent(Intent.ACTION_VIEW, Uri.parse(src.url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
      }
      .padding(horizontal = 8.dp, vertical = 4.dp),
    style = mono(10.sp, 600, color),
  )
}
