package com.calteto.arka.launcher.miniapps.research

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Stop
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.calteto.arka.launcher.miniapps.MarkdownText
import com.calteto.arka.launcher.miniapps.SmallAction
import com.calteto.arka.launcher.miniapps.ThinkingDots
import com.calteto.arka.launcher.ui.Orbit
import com.calteto.arka.launcher.ui.hud
import com.calteto.arka.launcher.ui.text

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

// A question bubble on the right and the answer card below it; the stop action shows only when a handler is given.
@Composable
private fun Exchange(
    question: String,
    answer: String,
    isStreaming: Boolean = false,
    onStop: (() -> Unit)? = null,
) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // CenterEnd keeps the bubble right-aligned at its text width; the small bottom-right
        // corner marks it as the question.
        Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.CenterEnd) {
            Text(
                question,
                Modifier
                    .hud(
                        RoundedCornerShape(16.dp, 16.dp, 4.dp, 16.dp),
                        Orbit.lime,
                        Orbit.lime,
                    )
                    .padding(horizontal = 12.dp, vertical = 8.dp),
                style = text(14.sp, 600, Orbit.onLime),
            )
        }
        Column(
            Modifier
                .fillMaxWidth()
                .hud(
                    RoundedCornerShape(16.dp, 16.dp, 16.dp, 4.dp),
                    Orbit.hullElevated.copy(alpha = 0.92f),
                )
                .padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // While streaming, the dots replace the answer entirely, so a partial answer is never
            // rendered until isStreaming turns false.
            if (isStreaming) {
                ThinkingDots("Membaca sumber…")
            } else {
                // Lets the finished answer be selected and copied.
                SelectionContainer {
                    MarkdownText(
                        answer,
                        text(14.sp).copy(lineHeight = 21.sp),
                    )
                }
            }
            // The stop action depends only on onStop, not on isStreaming, so a caller passing a
            // handler gets it on a finished answer too.
            onStop?.let { SmallAction(Icons.Rounded.Stop, "Hentikan", it) }
        }
    }
}

@Composable
private fun Pill(
    label: String,
    accent: Color,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    // Modifier order matters: clickable sits inside hud but before padding, so the padded area is
    // part of the touch target and the ripple stays within the pill.
    Text(
        label,
        modifier
            .hud(
                RoundedCornerShape(14.dp),
                Orbit.hullElevated.copy(alpha = 0.9f),
                accent.copy(alpha = 0.4f),
            )
            .clickable(role = Role.Button, onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 9.dp),
        style = text(13.sp, 600),
    )
}

// Formats a timestamp with the Indonesian locale.
private fun date(timestampMillis: Long): String =
    SimpleDateFormat("d MMM, HH.mm", Locale("id")).format(Date(timestampMillis))
