package com.calteto.arka.launcher.miniapps.reader

import android.content.ClipboardManager
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AutoStories
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.ContentPaste
import androidx.compose.material.icons.rounded.Link
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calteto.arka.launcher.AiIntents
import com.calteto.arka.launcher.miniapps.Choice
import com.calteto.arka.launcher.miniapps.ConfirmDialog
import com.calteto.arka.launcher.miniapps.Header
import com.calteto.arka.launcher.miniapps.LabTextField
import com.calteto.arka.launcher.miniapps.RunButton
import com.calteto.arka.launcher.miniapps.SearchBar
import com.calteto.arka.launcher.miniapps.SmallAction
import com.calteto.arka.launcher.ui.GlassBox
import com.calteto.arka.launcher.ui.GlassChip
import com.calteto.arka.launcher.ui.Orbit
import com.calteto.arka.launcher.ui.hud
import com.calteto.arka.launcher.ui.mono
import com.calteto.arka.launcher.ui.text

// --- Baca & Ringkas UI ---
//
// Header plus a scrolling body with paste-driven input and the reading history.

@Composable
private fun Home(
    scope: ColumnScope,
    state: ReaderState,
    model: ReaderViewModel,
    onClose: () -> Unit,
) {
    val context = LocalContext.current
    val keyboard = LocalSoftwareKeyboardController.current
    // Only the clipboard's first item is used. It is appended on a new line unless the input is
    // blank. A missing clip or a null text leaves the input unchanged.
    val paste = {
        val clip = context.getSystemService(ClipboardManager::class.java).primaryClip
        val text = clip?.getItemAt(0)?.coerceToText(context)?.toString()
        if (text != null) model.setInput(if (state.input.isBlank()) text else state.input + "\n" + text)
    }
    // The reading waiting for delete confirmation. While it is null, no dialog is shown.
    var confirmDelete by remember { mutableStateOf<Reading?>(null) }
    // This is derived again from the input on every recomposition. It drives both the host label
    // and the run-button label.
    val link = linkIn(state.input)

    Header("Baca & Ringkas", status(state), onClose) { Icon(Icons.Rounded.AutoStories, null) }
    // The ColumnScope receiver is needed so the body can take `weight(1f)` and fill the space left
    // below the header.
    with(scope) {
        Column(
            Modifier.weight(1f).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            if (state.phase == ReaderPhase.NO_MODEL) {
                GlassBox(Modifier.fillMaxWidth(), corner = 22.dp) {
                    Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                        Text("Unduh model dulu", style = text(17.sp, 700))
                        Text(
                            "Baca & Ringkas memakai model Gemma yang sama dengan ARKA. " +
                                "Unduh lewat ARKA sekali, lalu kembali ke sini.",
                            style = text(14.sp, alpha = 0.85f),
                        )
                        GlassChip("Buka ARKA", onClick = { AiIntents.listen(context) })
                    }
                }
            }

            // Input: paste or type the text or link here.
            Column(
                Modifier.fillMaxWidth()
                    .hud(RoundedCornerShape(22.dp), Orbit.hull.copy(alpha = 0.88f))
                    .padding(14.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                LabTextField(
                    state.input,
                    model::setInput,
                    "Tempel teks atau link artikel…",
                    false,
                    120.dp,
                )

                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    SmallAction(Icons.Rounded.ContentPaste, "Tempel", paste)
                    if (state.input.isNotEmpty()) {
                        SmallAction(Icons.Rounded.Close, "Hapus") { model.setInput("") }
                    }
                    Spacer(Modifier.weight(1f))
                    if (link != null) {
                        Icon(Icons.Rounded.Link, null, Modifier.size(16.dp), tint = Orbit.ice)
                        // A link whose host comes back blank still shows as "Link" rather than an
                        // empty label.
                        Text(
                            host(link).ifBlank { "Link" },
                            style = mono(11.sp, 600, Orbit.ice, 0.sp),
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    } else if (state.input.isNotEmpty()) {
                        Text(
                            "${state.input.length} karakter",
                            style = mono(11.sp, 500, Orbit.mist, 0.sp),
                        )
                    }
                }

                // Summary length: one choice per SummaryLength entry.
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        "Panjang",
                        style = text(13.sp, 600, alpha = 0.8f),
                        modifier = Modifier.padding(start = 2.dp, end = 2.dp),
                    )
                    // The selected chip is the one equal to `state.length`. Each label combines
                    // the entry's label with its point count.
                    SummaryLength.entries.forEach { len ->
                        Choice("${len.label} · ${len.points}", state.length == len) { model.setLength(len) }
                    }
                }
            }

            // Both a READY phase and non-blank input are required. Whitespace-only input keeps the
            // button disabled.
            val canRun = state.phase == ReaderPhase.READY && state.input.isNotBlank()
            // The phase branches come before the input check, so LOADING and NO_MODEL labels win
            // even when text is present.
            val runLabel = when {
                state.phase == ReaderPhase.LOADING -> "Memuat model…"
                state.phase == ReaderPhase.NO_MODEL -> "Model belum diunduh"
                state.input.isBlank() -> "Tempel teks atau link dulu"
                link != null -> "Ringkas artikel ${host(link)}"
                else -> "Ringkas teks"
            }
            RunButton(
                busy = false,
                enabled = canRun,
                label = runLabel,
                icon = Icons.Rounded.AutoStories,
                onClick = { keyboard?.hide(); model.start() },
            )

            if (state.error.isNotEmpty()) {
                Text(
                    state.error,
                    style = text(13.sp, color = Warn),
                    modifier = Modifier.padding(horizontal = 6.dp),
                )
            }

            // History — fills out once there's something to show.
            if (state.readings.isEmpty()) {
                GlassBox(Modifier.fillMaxWidth(), 20.dp, false) {
                    Text(
                        "Belum ada bacaan. Tempel teks atau link untuk mulai.",
                        Modifier.padding(18.dp),
                        style = text(14.sp, alpha = 0.85f),
                    )
                }
            } else {
                // An empty or whitespace-only query matches every reading. Otherwise the match is
                // case-insensitive on title, source, or any single point.
                val q = state.query.trim().lowercase()
                val filtered = state.readings.filter { r ->
                    q.isEmpty() ||
                        r.title.lowercase().contains(q) ||
                        r.source.lowercase().contains(q) ||
                        r.points.any { it.lowercase().contains(q) }
                }
                // With no query the header counts all readings. With a query it counts only the
                // matches, which can be 0.
                Text(
                    if (q.isEmpty()) "RIWAYAT · ${state.readings.size}" else "HASIL · ${filtered.size}",
                    style = mono(10.sp, 600, letterSpacing = 1.6.sp),
                    modifier = Modifier.padding(start = 6.dp, top = 4.dp),
                )
                // Search only shows once the history is long enough to need it.
                if (state.readings.size >= 6) {
                    // The query stays in state even when this bar is hidden, so with fewer than 6
                    // readings any leftover query still filters the list.
                    SearchBar(state.query, "Cari di riwayat…", model::setQuery)
                }
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    filtered.forEach { r ->
                        ReadingCard(r, { model.open(r.id) }, { confirmDelete = r })
                    }
                }
            }
            Spacer(Modifier.size(8.dp))
        }
    }

    // The dialog sits outside the scrolling column, so it does not scroll with the list. The
    // pending reading is cleared first so the dialog closes before the delete runs.
    confirmDelete?.let { reading ->
        ConfirmDialog(
            title = "Hapus dari riwayat?",
            message = "“${reading.title}” beserta ringkasan dan tanya-jawabnya dihapus dari HP.",
            confirmLabel = "Hapus",
            onDismiss = { confirmDelete = null },
            onConfirm = {
                confirmDelete = null
                model.delete(reading.id)
            },
        )
    }
}

private val Warn = Color(0xFFFFC46B)
