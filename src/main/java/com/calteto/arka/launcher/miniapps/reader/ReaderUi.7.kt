package com.calteto.arka.launcher.miniapps.reader

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.VolumeUp
import androidx.compose.material.icons.rounded.Stop
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calteto.arka.launcher.miniapps.MarkdownText
import com.calteto.arka.launcher.miniapps.ThinkingDots
import com.calteto.arka.launcher.miniapps.copyText
import com.calteto.arka.launcher.ui.GlassIconButton
import com.calteto.arka.launcher.ui.Orbit
import com.calteto.arka.launcher.ui.hud
import com.calteto.arka.launcher.ui.text

// Toggles reading the result aloud.
@Composable
private fun SpeakButton(state: ReaderState, model: ReaderViewModel) {
    // Icon and label name the action the press performs, and the press always toggles.
    GlassIconButton(
        if (state.speaking) Icons.Rounded.Stop else Icons.AutoMirrored.Rounded.VolumeUp,
        if (state.speaking) "Hentikan" else "Bacakan",
        model::toggleSpeak
    )
}

private fun copySummary(
    context: Context,
    reading: Reading
) {
    context.copyText(summaryText(reading))
}

private fun openSource(context: Context, reading: Reading) {
    // Failures (e.g. no app to open the link) are ignored.
    runCatching {
        // FLAG_ACTIVITY_NEW_TASK is required because the context may not be an Activity, and
        // starting an activity from a non-Activity context without it throws.
        context.startActivity(
            Intent(Intent.ACTION_VIEW, Uri.parse(reading.source))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    }
}

@Composable
private fun QABubble(q: String, a: String, thinking: Boolean = false) {
    // Corners run topStart, topEnd, bottomEnd, bottomStart, so the 4dp tail sits bottom-end,
    // matching the question's right alignment.
    val me = RoundedCornerShape(16.dp, 16.dp, 4.dp, 16.dp)
    // Mirror of the question shape: the 4dp tail sits bottom-start, on the answer's side.
    val cpu = RoundedCornerShape(16.dp, 16.dp, 16.dp, 4.dp)
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.CenterEnd) {
            Text(
                q,
                Modifier.clip(me).hud(me, Orbit.lime, Orbit.lime)
                    .padding(horizontal = 12.dp, vertical = 8.dp),
                style = text(14.sp, 600, Orbit.onLime)
            )
        }
        Box(
            Modifier.fillMaxWidth().hud(cpu, Orbit.hullElevated.copy(alpha = 0.9f))
                .padding(14.dp),
            contentAlignment = Alignment.TopStart
        ) {
            // While thinking, the answer text is not shown at all, only the placeholder.
            if (thinking) ThinkingDots("Mencari di teks…")
            else SelectionContainer {
                // Only the answer is selectable; the question bubble is plain text.
                MarkdownText(a, text(14.sp).copy(lineHeight = 21.sp))
            }
        }
    }
}
