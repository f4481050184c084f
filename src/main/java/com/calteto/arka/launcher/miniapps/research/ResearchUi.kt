package com.calteto.arka.launcher.miniapps.research

import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.DeleteOutline
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material.icons.rounded.TravelExplore
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calteto.arka.launcher.miniapps.Choice
import com.calteto.arka.launcher.miniapps.LabTextField
import com.calteto.arka.launcher.miniapps.ModelPhase
import com.calteto.arka.launcher.miniapps.RunButton
import com.calteto.arka.launcher.ui.Orbit
import com.calteto.arka.launcher.ui.hud
import com.calteto.arka.launcher.ui.mono
import com.calteto.arka.launcher.ui.text

private val Tint = Color(0xFF8CF5C8)
private val EXAMPLES = listOf(
    "Harga beras premium per kg sekarang",
    "Syarat membuat paspor baru 2026",
    "Perbedaan BPJS kelas 1, 2, dan 3",
)

/**
 * Deleting goes through the onDelete callback, while opening an entry calls the model directly.
 */
@Composable
private fun Home(
    state: ResearchState,
    model: ResearchViewModel,
    onDelete: (Research) -> Unit,
    onStart: () -> Unit,
) {
    val ready = state.phase == ModelPhase.READY
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        LabTextField(
            value = state.input,
            onChange = model::setInput,
            hint = "Apa yang ingin diriset?",
            multiline = false,
            minHeight = 90.dp,
        )

        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Choice("Cepat · 4 sumber", selected = !state.deep) { model.setDeep(false) }
            Choice("Mendalam · 7 sumber", selected = state.deep) { model.setDeep(true) }
        }

        // The button here never shows the running state. It is enabled only when the model phase
        // is READY and the trimmed input has at least 3 characters, so "  ab " (trimmed to "ab",
        // length 2) stays disabled.
        RunButton(
            running = false,
            enabled = ready && state.input.trim().length >= 3,
            label = "Mulai riset",
            icon = Icons.Rounded.TravelExplore,
            onClick = onStart,
        )

        // The check is on the untrimmed input, so a single space hides the examples even though
        // the start button stays disabled.
        if (state.input.isEmpty()) {
            Row(
                modifier = Modifier.horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Tapping an example replaces the input with that text, which makes the input
                // non-empty and hides this row.
                EXAMPLES.forEach { q ->
                    Pill(text = q, accent = Tint) { model.setInput(q) }
                }
            }
        }

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .hud(RoundedCornerShape(16.dp), Orbit.hull.copy(alpha = 0.8f))
                .padding(12.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // The icon has no content description because the text beside it carries the meaning.
            Icon(Icons.Rounded.Lock, null, tint = Tint, modifier = Modifier.size(18.dp))
            Text(
                "Kata kunci pencarian dikirim ke Google (atau Bing) dan halaman sumber " +
                    "dibuka seperti browser biasa. Membaca, mencatat, menghitung, dan " +
                    "meringkas dilakukan Gemma di HP. Kalau Google meminta verifikasi, " +
                    "kamu yang menyelesaikannya.",
                style = text(12.sp, alpha = 0.7f),
            )
        }

        if (state.history.isNotEmpty()) {
            Text("RISET SEBELUMNYA", style = mono(10.sp, 600, Tint, 1.6.sp), modifier = Modifier.padding(start = 6.dp, top = 4.dp))
            state.history.forEach { r ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .hud(RoundedCornerShape(16.dp), Orbit.hull.copy(alpha = 0.85f))
                        .clickable(onClickLabel = "Buka", role = Role.Button) { model.open(r) }
                        .padding(start = 14.dp, top = 10.dp, end = 4.dp, bottom = 10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    Icon(Icons.Rounded.TravelExplore, null, tint = Tint, modifier = Modifier.size(22.dp))
                    Column(modifier = Modifier.weight(1f)) {
                        Text(r.question, style = text(14.sp, 600), maxLines = 1, overflow = TextOverflow.Ellipsis)
                        // Of all sources, only those in the USEFUL state are counted. For example,
                        // 3 useful out of 7 shows "3/7", and a research with no sources shows
                        // "0/0".
                        val useful = r.sources.count { it.state == SrcState.USEFUL }
                        Text(
                            "${date(r.createdAt)} · $useful/${r.sources.size} sumber berguna" +
                                if (r.deep) " · mendalam" else "",
                            style = text(12.sp, alpha = 0.6f),
                        )
                    }
                    // This box has its own clickable inside the clickable row, so it takes the tap
                    // itself and deleting does not also open the entry. The 40 dp size gives the
                    // 20 dp icon a larger touch target.
                    Box(
                        modifier = Modifier
                            .size(40.dp)
                            .clickable(onClickLabel = "Hapus riset", role = Role.Button) { onDelete(r) },
                        contentAlignment = Alignment.Center,
                    ) {
                        Icon(Icons.Rounded.DeleteOutline, "Hapus", tint = Orbit.mist, modifier = Modifier.size(20.dp))
                    }
                }
            }
        }
    }
}
