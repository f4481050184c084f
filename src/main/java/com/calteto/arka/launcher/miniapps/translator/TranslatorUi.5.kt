package com.calteto.arka.launcher.miniapps.translator

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.VolumeUp
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.calteto.arka.launcher.ui.Orbit
import com.calteto.arka.launcher.ui.hud
import com.calteto.arka.launcher.ui.text

// Highlight colour of the selected language chip.
private val Them = Color(0xFFFFD86B)

// Language picker dialog: lists every language and calls back on a choice.
@Composable
private fun LangPicker(
    lang: Lang,
    onPick: (Lang) -> Unit,
    onClose: () -> Unit,
) {
    // Back press or an outside tap calls onClose. Picking only calls onPick, so closing after a
    // choice is up to the caller.
    Dialog(onDismissRequest = onClose) {
        // Scroll is applied after padding, so the 18.dp inset and the hud background stay fixed
        // while the content scrolls inside them.
        Column(
            Modifier
                .fillMaxWidth()
                .hud(RoundedCornerShape(24.dp), Color(0xF20D1117), Orbit.wire)
                .padding(18.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text("Bahasa lawan bicara", style = text(18.sp, weight = 700))
            // legenda: mana yang bisa dibacakan
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // A null description makes screen readers skip the icon; the text beside it
                // explains it.
                Icon(Icons.AutoMirrored.Rounded.VolumeUp, null, Modifier.size(14.dp), tint = Orbit.mist)
                Text("= bisa dibacakan; lainnya teks saja", style = text(12.sp, alpha = 0.6f))
            }
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Chips follow Lang.entries declaration order, so reordering the enum reorders the
                // picker; exactly one chip matches lang and shows as selected.
                Lang.entries.forEach { l ->
                    val selected = l == lang
                    // The RadioButton role presents each chip to accessibility services as one
                    // option in a single-choice set.
                    Row(
                        Modifier
                            .hud(CircleShape, fill = if (selected) Them else Orbit.hullElevated,
                                stroke = if (selected) Them else Orbit.wire)
                            .clickable(role = Role.RadioButton) { onPick(l) }
                            .padding(horizontal = 12.dp, vertical = 9.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                    ) {
                        Text(flag(l), style = text(15.sp))
                        // The text colour switches with the chip fill so it stays readable on the
                        // Them highlight.
                        Text(l.label, style = text(14.sp,
                            if (selected) 700 else 500,
                            if (selected) Orbit.void else Orbit.bone))
                        // ikon suara = bisa dibacakan
                        if (l.canSpeak) {
                            Icon(Icons.AutoMirrored.Rounded.VolumeUp, null, Modifier.size(13.dp),
                                tint = if (selected) Orbit.void else Orbit.mist)
                        }
                    }
                }
            }
        }
    }
}
