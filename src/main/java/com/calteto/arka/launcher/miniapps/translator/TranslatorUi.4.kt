package com.calteto.arka.launcher.miniapps.translator

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.VolumeUp
import androidx.compose.material.icons.rounded.ContentCopy
import androidx.compose.material.icons.rounded.OpenInFull
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calteto.arka.launcher.ui.Orbit
import com.calteto.arka.launcher.ui.hud
import com.calteto.arka.launcher.ui.mono
import com.calteto.arka.launcher.ui.text

// Accent colours for the user's own turns and the partner's turns.
private val Me = Orbit.ice
private val Them = Color(0xFFFFD86B)

@Composable
private fun TurnCard(turn: Turn, onSpeak: () -> Unit, onCopy: () -> Unit, onBig: () -> Unit) {
    val isMe = turn.side == Side.ME
    val accent = if (isMe) Me else Them
    Row(Modifier.fillMaxWidth(),
        horizontalArrangement = if (isMe) Arrangement.End else Arrangement.Start,
        verticalAlignment = Alignment.Top) {
        // Corners run topStart, topEnd, bottomEnd, bottomStart, so the 4dp corner is on the side
        // the bubble is aligned to.
        val shape = if (isMe) RoundedCornerShape(18.dp, 18.dp, 4.dp, 18.dp)
                    else RoundedCornerShape(18.dp, 18.dp, 18.dp, 4.dp)
        // Width is capped at 330dp so long turns wrap instead of spanning the whole row.
        Column(
            Modifier.widthIn(max = 330.dp)
                .hud(shape, accent.copy(alpha = 0.10f), accent.copy(alpha = 0.45f))
                .padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // Direction differs by side: own turns go from ID into turn.lang, partner turns from
            // turn.lang into ID.
            Text(
                if (isMe) "SAYA · ID → ${turn.lang.name}" else "LAWAN · ${turn.lang.name} → ID",
                style = mono(10.sp, 700, accent, 1.sp),
            )
            // A blank original is omitted rather than left as an empty Text, which would still
            // take a 6dp gap.
            if (turn.original.isNotBlank()) {
                Text(turn.original, style = text(13.sp, alpha = 0.6f))
            }
            // Only the translation is selectable; the original line stays plain text.
            SelectionContainer {
                Text(turn.translated,
                    style = text(18.sp, 600).copy(lineHeight = 25.sp))
            }
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top) {
                SmallIcon(Icons.AutoMirrored.Rounded.VolumeUp, "Bacakan", onSpeak)
                SmallIcon(Icons.Rounded.ContentCopy, "Salin", onCopy)
                SmallIcon(Icons.Rounded.OpenInFull, "Tampilkan besar", onBig)
            }
        }
    }
}

@Composable
private fun SmallIcon(icon: ImageVector, label: String,
                      onClick: () -> Unit) {
    // Order matters: clickable comes after size, so the whole 34dp circle is tappable, and the
    // later padding only insets the glyph to 18dp (34 − 2×8).
    Icon(icon, contentDescription = label,
        modifier = Modifier.size(34.dp)
            .hud(CircleShape, Orbit.hullElevated.copy(alpha = 0.8f))
            .clickable(role = Role.Button, onClick = onClick)
            .padding(8.dp),
        tint = Orbit.bone.copy(alpha = 0.85f))
}
