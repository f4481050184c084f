package com.calteto.arka.launcher.miniapps.reader

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calteto.arka.launcher.miniapps.Header
import com.calteto.arka.launcher.miniapps.MiniMarkdown
import com.calteto.arka.launcher.miniapps.RunButton
import com.calteto.arka.launcher.ui.Orb
import com.calteto.arka.launcher.ui.Orbit
import com.calteto.arka.launcher.ui.hud
import com.calteto.arka.launcher.ui.text
import kotlin.ranges.coerceIn
import kotlin.text.takeLast

// Reading-in-progress screen: header, current step, progress bar, partial output and a cancel button.
@Composable
private fun ColumnScope.Working(state: ReaderState, model: ReaderViewModel) {
    Header("Sedang membaca\u2026", "AI berjalan di HP; internet hanya untuk mengambil link", { model.back() }) {}
    // Weight 1 gives this column all height left over, which keeps the cancel button pinned at the
    // bottom.
    Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(14.dp)) {
        Column(
            Modifier.fillMaxWidth().hud(
                RoundedCornerShape(22.dp),
                Orbit.hullElevated.copy(alpha = 0.9f),
                Orbit.lime.copy(alpha = 0.35f),
            ).padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(14.dp)) {
                Orb(size = 52.dp, listening = true)
                // Weight 1 gives the step text the width left beside the orb, so long steps wrap
                // instead of squeezing the orb.
                Text(state.step, Modifier.weight(1f), style = text(16.sp, 600))
            }
            // A negative progress means the total is unknown, so an indeterminate bar is shown.
            if (state.progress >= 0f) {
                // Values above 1 are clamped so the bar never overflows; for example 1.2 draws as
                // a full bar.
                LinearProgressIndicator(
                    progress = { state.progress.coerceIn(0f, 1f) },
                    modifier = Modifier.fillMaxWidth().height(6.dp).clip(CircleShape),
                    color = Orbit.ice,
                    trackColor = Color.White.copy(alpha = 0.2f),
                )
            } else {
                LinearProgressIndicator(
                    modifier = Modifier.fillMaxWidth().height(6.dp).clip(CircleShape),
                    color = Orbit.ice,
                    trackColor = Color.White.copy(alpha = 0.2f),
                )
            }
            // Blank partial output is skipped so no empty text block takes up space.
            if (state.partial.isNotBlank()) {
                // Only the last 500 characters of the partial output are shown.
                Text(MiniMarkdown.inline(state.partial.takeLast(500)), style = text(13.sp, alpha = 0.7f))
            }
        }
        Text(
            "Boleh tunggu di sini; artikel panjang dibaca per bagian.",
            Modifier.padding(horizontal = 6.dp),
            style = text(13.sp, alpha = 0.6f),
        )
    }
    // Cancel calls model.back, the same call as the header's back action, so either way out runs
    // identical logic; it stays enabled for the whole run.
    RunButton(
        enabled = true,
        working = true,
        label = "Batalkan",
        icon = Icons.Rounded.Close,
        onClick = model::back,
    )
}
