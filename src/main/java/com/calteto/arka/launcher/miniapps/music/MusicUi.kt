/*
 * Renders the offline music studio from one MusicState flow read from MusicViewModel, and sends
 * every user action back to the view model as a method call. The only local UI state is the
 * selected tab, the song waiting for delete confirmation, and the permission launcher. MusicScreen
 * chooses between four views: an unsupported-device notice, an empty view while checking, the
 * model-download Setup, or the Studio. Studio switches between the song-maker form and the song
 * list, shows Progress while a job runs, and asks for notification permission on API 33+ before
 * generating. Messages, Bar and mmss are shared helpers used by all of these views.
 */
package com.calteto.arka.launcher.miniapps.music

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AutoAwesome
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.DeleteOutline
import androidx.compose.material.icons.rounded.Download
import androidx.compose.material.icons.rounded.MusicNote
import androidx.compose.material.icons.rounded.Pause
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.semantics.Role
import androidx.lifecycle.compose.LifecycleResumeEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.calteto.arka.launcher.miniapps.Choice
import com.calteto.arka.launcher.miniapps.ConfirmDialog
import com.calteto.arka.launcher.miniapps.Header
import com.calteto.arka.launcher.miniapps.LabSlider
import com.calteto.arka.launcher.miniapps.LabTextField
import com.calteto.arka.launcher.miniapps.MiniAccent
import com.calteto.arka.launcher.miniapps.RunButton
import com.calteto.arka.launcher.miniapps.Section
import com.calteto.arka.launcher.miniapps.SmallAction
import com.calteto.arka.launcher.ui.GlassBox
import com.calteto.arka.launcher.ui.GlassIconButton
import com.calteto.arka.launcher.ui.Orbit
import com.calteto.arka.launcher.ui.hud
import com.calteto.arka.launcher.ui.mono
import com.calteto.arka.launcher.ui.text
import java.text.DateFormat
import java.util.Date
import kotlin.math.roundToInt

/**
 * Tint fills the selected tab, Warn colours warnings and errors, and Good colours notices.
 */
private val Tint = Color(0xFFFF7AD9)
private val Warn = Color(0xFFFFC46B)
private val Good = Color(0xFF6FF0B0)

/** Layar Studio Musik: unduh model, lalu buat dan putar lagu. */
@Composable
fun MusicScreen(onBack: () -> Unit, model: MusicViewModel = viewModel()) {
    // collectAsStateWithLifecycle only collects while the lifecycle is at least STARTED, so no
    // state is read while the screen is in the background.
    val st by model.state.collectAsStateWithLifecycle()
    // Calls model.refresh() on every resume, including the first one. The pause and dispose block
    // is empty, so nothing is undone when the screen leaves.
    LifecycleResumeEffect(Unit) { model.refresh(); onPauseOrDispose { } }

    Column(
        Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding().imePadding()
            .padding(horizontal = 16.dp).padding(top = 12.dp, bottom = 12.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Header(
            "Studio Musik",
            "ACE-Step 1.5 · offline · CPU",
            onBack,
        ) { Icon(Icons.Rounded.MusicNote, null) }
        when {
            // Branch order matters. A running job always reaches Studio even when phase is not
            // READY, so its progress stays visible. CHECKING draws nothing below the header.
            !st.supported -> Text("Studio Musik butuh HP ARM 64-bit.", style = text(15.sp, color = Warn))
            st.phase == MusicPhase.CHECKING -> Unit
            st.phase != MusicPhase.READY && !st.running -> Setup(st, model)
            else -> Studio(st, model)
        }
    }
}

/**
 * Download screen: shows the model size, free space, download progress and speed. It also shows a
 * single action button that either pauses the download or starts or resumes it.
 */
@Composable
private fun ColumnScope.Setup(st: MusicState, model: MusicViewModel) {
    // need is the number of bytes still to fetch. fits also requires 1,000,000,000 bytes of
    // headroom, so if 2,000,000,000 bytes remain, free space must be at least 3,000,000,000.
    val need = MusicAssets.TOTAL_BYTES - st.downloaded
    val fits = st.freeBytes >= need + MusicAssets.SPARE_BYTES
    Column(
        Modifier.weight(1f).verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        GlassBox(Modifier.fillMaxWidth(), cornerRadius = 26.dp) {
            Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text("Buat lagu dari teks, langsung di HP", style = text(17.sp, 700))
                Text(
                    "Tulis gaya musik dan lirik, Studio Musik membuat lagunya lengkap dengan vokal memakai ACE-Step 1.5. Semua berjalan offline di CPU HP ini, sekitar 5 menit untuk lagu 30 detik, dan tetap jalan di latar belakang.",
                    style = text(14.sp, alpha = 0.85f),
                )
                Text(
                    "Unduhan model: ${MusicViewModel.gb(MusicAssets.TOTAL_BYTES)} · sisa ruang HP: ${MusicViewModel.gb(st.freeBytes)}",
                    style = text(13.sp, 600, MiniAccent),
                )
                // The bar also stays visible after a pause, as long as some bytes are already on
                // disk.
                if (st.phase == MusicPhase.DOWNLOADING || st.downloaded > 0) {
                    Bar(st.downloaded.toFloat() / st.total)
                    // Speed appears only during an active download with a positive rate. For
                    // example, 2,500,000 B/s becomes "2.5 MB/dtk", formatted with the default
                    // locale.
                    val speed = if (st.phase == MusicPhase.DOWNLOADING && st.speedBps > 0)
                        " · %.1f MB/dtk".format(st.speedBps / 1_000_000.0) else ""
                    Text(
                        MusicViewModel.gb(st.downloaded) + " dari " + MusicViewModel.gb(st.total) + speed,
                        style = text(12.sp, alpha = 0.7f),
                    )
                }
                // The low-space warning is hidden while a download is in progress and shown again
                // once it stops.
                if (!fits && st.phase != MusicPhase.DOWNLOADING) {
                    Text(
                        "Ruang kurang: perlu sisa ±${MusicViewModel.gb(need + MusicAssets.SPARE_BYTES)} (termasuk cadangan 1 GB).",
                        style = text(13.sp, color = Warn),
                    )
                }
                Text("acestep.cpp (MIT) · bobot ACE-Step 1.5 oleh ACE Studio & StepFun", style = text(11.sp, alpha = 0.5f))
            }
        }
        Messages(st)
    }
    // While downloading, the button pauses. Otherwise it calls download and is enabled only when
    // fits is true. Its label switches to the "resume" wording once any bytes exist.
    if (st.phase == MusicPhase.DOWNLOADING) {
        RunButton(true, true, "Jeda unduhan",
            Icons.Rounded.Pause, onClick = model::pauseDownload)
    } else {
        RunButton(false, fits,
            if (st.downloaded > 0) "Lanjutkan unduhan (${MusicViewModel.gb(need)} lagi)"
            else "Unduh model (${MusicViewModel.gb(need)})",
            Icons.Rounded.Download, onClick = model::download)
    }
}

/**
 * Main studio view: an optional tab row, a scrolling body with either the maker form or the song
 * list, a bottom generate button, and a delete-confirmation dialog.
 */
@Composable
private fun ColumnScope.Studio(st: MusicState, model: MusicViewModel) {
    val ctx = LocalContext.current
    // The result callback ignores whether permission was granted and calls generate either way.
    // Denying notifications therefore never blocks a song.
    val askPermission = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { model.generate() }
    // Holds the song awaiting delete confirmation. This uses remember rather than
    // rememberSaveable, so it is lost on a configuration change.
    val pendingDelete = remember { mutableStateOf<Song?>(null) }
    // Tab 0: pembuat lagu, tab 1: daftar lagu.
    val tab = rememberSaveable { mutableStateOf(0) }
    // Keyed on the song count, so it runs when a song is added or removed. It jumps to the list
    // only when the notice starts with "Lagu selesai", which means deletions do not switch tabs.
    LaunchedEffect(st.songs.size) { if (st.notice.startsWith("Lagu selesai")) tab.value = 1 }

    // The tab row appears only when songs exist. With an empty list, every tab check below also
    // tests isEmpty, so the maker form shows regardless of the saved tab value.
    if (st.songs.isNotEmpty()) {
        Row(
            Modifier.fillMaxWidth()
                .hud(CircleShape, Orbit.hull.copy(alpha = 0.88f))
                .padding(4.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            val labels = listOf("Buat lagu", "Lagu kamu · ${st.songs.size}")
            labels.forEachIndexed { i, label ->
                val on = tab.value == i
                Text(label,
                    style = text(13.sp, 700,
                        if (on) Orbit.void else Orbit.bone,
                        alpha = if (on) 1f else 0.75f).copy(textAlign = TextAlign.Center),
                    modifier = Modifier.weight(1f).clip(CircleShape)
                        .background(if (on) Tint else Color.Transparent)
                        .clickable(role = Role.Tab) { tab.value = i }
                        .padding(vertical = 9.dp))
            }
        }
    }

    Column(
        Modifier.weight(1f).verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        // Progress is drawn on either tab whenever a job exists and is running.
        st.job?.takeIf { st.running }?.let { Progress(it, model) }

        if (tab.value == 1 && st.songs.isNotEmpty()) {
            Messages(st)
            st.songs.forEach { song ->
                SongRow(song, st, model, onShare = { ctx.startActivity(model.share(song)) }, onDelete = { pendingDelete.value = song })
            }
        } else {

            // The whole form is hidden while running, so caption, lyrics and duration cannot
            // change during a job.
            if (!st.running) {
            Section("Gaya musik") {
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // A preset chip counts as selected only when the caption equals its tags
                    // exactly, so any edit to the caption deselects it.
                    MUSIC_PRESETS.forEach { (label, tags) ->
                        Choice(label, st.caption == tags) { model.preset(tags) }
                    }
                }
                LabTextField(st.caption, StudioCaptionSetter(model), "Deskripsikan musiknya: genre, alat musik, suasana, vokal…",
                    singleLine = false, minHeight = 84.dp)
            }
            Section("Lirik") {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    Choice("Dengan vokal", !st.instrumental) { model.setInstrumental(false) }
                    Choice("Instrumental", st.instrumental) { model.setInstrumental(true) }
                }
                // Voice, language, lyrics and the lyric-writer action are shown only for vocal
                // songs.
                if (!st.instrumental) {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                        Text("Suara", style = text(14.sp, 600), modifier = Modifier.padding(start = 6.dp, end = 4.dp))
                        Voice.entries.forEach { v ->
                            Choice(v.label, st.voice == v) { model.setVoice(v) }
                        }
                    }
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                        Text("Bahasa", style = text(14.sp, 600), modifier = Modifier.padding(start = 6.dp, end = 4.dp))
                        Choice("🇮🇩 Indonesia", st.language == "id") { model.setLanguage("id") }
                        Choice("🇬🇧 English", st.language == "en") { model.setLanguage("en") }
                    }
                    LabTextField(st.lyrics, StudioLyricsSetter(model), "[Verse]\nBaris lirik…\n\n[Chorus]\nBaris lirik…",
                        singleLine = false, minHeight = 120.dp)
                    if (st.writingLyrics) {
                        Text("ARKA menulis lirik…", style = text(13.sp, color = MiniAccent),
                            modifier = Modifier.padding(start = 6.dp))
                    } else {
                        SmallAction(Icons.Rounded.AutoAwesome, "Tulis lirik dengan ARKA",
                            onClick = { model.writeLyrics() })
                    }
                }
            }
            Section("Lagu") {
                LabTextField(st.title, StudioTitleSetter(model), "Judul (opsional)")
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    listOf(30, 60, 120, 180).forEach { sec ->
                        Choice(mmss(sec), st.durationSec == sec) { model.setDuration(sec) }
                    }
                }
                // The slider covers 10 to 300 seconds. For example, 47 rounds to 45 (47/5 = 9.4 →
                // 9), 62 rounds to 60 (62/15 ≈ 4.13 → 4), and 100 rounds to 105 (100/15 ≈ 6.67 →
                // 7).
                LabSlider("Durasi", "${mmss(st.durationSec)} · ±${MusicViewModel.estimateMin(st.durationSec)} menit",
                    st.durationSec.toFloat(), 10f..300f) {
                    // Dibulatkan ke 5 dtk sampai 1 menit, ke 15 dtk setelahnya.
                    val secs = if (it <= 60f) ((it / 5f).roundToInt() * 5)
                        else ((it / 15f).roundToInt() * 15)
                    model.setDuration(secs)
                }
                // This warning appears for anything over 60 seconds, so the 120 and 180 quick
                // choices always trigger it.
                if (st.durationSec > 60) Text(
                    "Lagu panjang butuh waktu lama (±${MusicViewModel.estimateMin(st.durationSec)} menit) dan HP sebaiknya dicas. Coba dulu versi pendek untuk mencari gaya yang pas.",
                    style = text(12.sp, color = Warn), modifier = Modifier.padding(horizontal = 6.dp),
                )
            }
            }
        }

        // On the list tab, Messages is already drawn above the songs, so this condition keeps it
        // from appearing twice.
        if (tab.value == 0 || st.songs.isEmpty()) Messages(st)

        // The delete-models link shows only when the model is ready, idle, and the maker view is
        // visible. It calls deleteModels directly, with no confirmation step.
        if (st.phase == MusicPhase.READY && !st.running && (tab.value == 0 || st.songs.isEmpty())) {
            Text("Hapus model musik (${MusicViewModel.gb(MusicAssets.TOTAL_BYTES)})",
                style = text(12.sp, alpha = 0.5f),
                modifier = Modifier.clickable(role = Role.Button) { model.deleteModels() }.padding(6.dp))
        }
    }

    // Generation needs a non-blank caption, no lyric writing in progress, and a free engine. When
    // the engine is busy, the label asks the user to close ARKA instead.
    if (!st.running && (tab.value == 0 || st.songs.isEmpty())) {
        RunButton(false,
            st.caption.isNotBlank() && !st.writingLyrics && !st.engineBusy,
            if (st.engineBusy) "Tutup ARKA dulu (RAM dipakai)"
            else "Buat lagu · ±${MusicViewModel.estimateMin(st.durationSec)} menit",
            Icons.Rounded.MusicNote) {
            // POST_NOTIFICATIONS is a runtime permission only from API 33. Below that, generate is
            // called directly.
            if (Build.VERSION.SDK_INT >= 33 &&
                ctx.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                askPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
            } else model.generate()
        }
    }

    // Confirming deletes the song and clears the pending state. Dismissing only clears it.
    pendingDelete.value?.let { song ->
        ConfirmDialog(
            title = "Hapus lagu?",
            body = "“${song.title}” akan dihapus dari HP ini.",
            confirmLabel = "Hapus",
            onDismiss = { pendingDelete.value = null },
            onConfirm = { model.delete(song); pendingDelete.value = null },
        )
    }
}

/**
 * Running-job card showing percent, title, stage, elapsed versus estimated time, and a cancel
 * action.
 */
@Composable
private fun Progress(job: Job, model: MusicViewModel) {
    // Elapsed time is read from the wall clock during composition, so it only advances when the
    // card recomposes, for example on a new state emission.
    val elapsed = ((System.currentTimeMillis() - job.startedAt) / 1000).toInt()
    val estimate = MusicViewModel.estimateSec(job.request.durationSec)
    GlassBox(Modifier.fillMaxWidth(), cornerRadius = 26.dp) {
        Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // The fraction is truncated to a whole percent, so a progress of 0.456 shows as 45%.
            Text("MEMBUAT LAGU · ${(job.progress * 100).toInt()}%",
                style = mono(11.sp, 600, Orbit.lime, letterSpacing = 1.6.sp))
            // Falls back to the caption when the title is blank, clipped to two lines.
            Text(job.request.title.ifBlank { job.request.caption }, style = text(17.sp, 700),
                maxLines = 2, overflow = TextOverflow.Ellipsis)
            Bar(job.progress)
            Text(job.stage, style = text(14.sp, 600, MiniAccent))
            Text(
                "Berjalan ${mmss(elapsed)} · perkiraan total ±${mmss(estimate)}",
                style = text(12.sp, alpha = 0.7f),
            )
            Text("Boleh tutup layar ini; lagu tetap dibuat di latar belakang dan notifikasi muncul saat selesai.",
                style = text(13.sp, alpha = 0.8f))
            SmallAction(Icons.Rounded.Close, "Batalkan", onClick = model::cancel)
            Text("Sementara menunggu, lagu yang sudah ada tetap bisa diputar di tab Lagu kamu.",
                style = text(12.sp, alpha = 0.55f))
        }
    }
}

/**
 * One saved song, with a play/pause button, title, duration, creation time, share and delete
 * buttons, and a position bar while it is the current track.
 */
@Composable
private fun SongRow(song: Song, st: MusicState, model: MusicViewModel, onShare: () -> Unit, onDelete: () -> Unit) {
    // current means the song is loaded in the player. playing also requires that it is not paused,
    // so a paused current song shows a play icon on a lime background.
    val current = st.playing == song.id
    val playing = current && !st.paused
    GlassBox(Modifier.fillMaxWidth(), cornerRadius = 20.dp) {
        Column(Modifier.padding(horizontal = 12.dp, vertical = 10.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                Box(
                    Modifier.size(44.dp).clip(CircleShape)
                        .background(if (current) Orbit.lime else Orbit.hullElevated)
                        .clickable(
                            onClickLabel = if (playing) "Jeda" else "Putar",
                            role = Role.Button,
                        ) { model.toggle(song) },
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        if (playing) Icons.Rounded.Pause else Icons.Rounded.PlayArrow,
                        null, Modifier.size(24.dp), tint = if (current) Orbit.onLime else Orbit.bone,
                    )
                }
                Column(Modifier.weight(1f)) {
                    Text(song.title, style = text(15.sp, 700), maxLines = 1, overflow = TextOverflow.Ellipsis)
                    Text(
                        "${mmss(song.durationSec)} · ${DateFormat.getDateTimeInstance(
                            DateFormat.SHORT, DateFormat.SHORT).format(Date(song.createdAt))}",
                        style = text(12.sp, alpha = 0.65f),
                    )
                }
                GlassIconButton(Icons.Rounded.Share, "Bagikan", onShare, 36.dp)
                GlassIconButton(Icons.Rounded.DeleteOutline, "Hapus", onDelete, 36.dp)
            }
            // The lengthMs > 0 check avoids dividing by zero before the track length is known.
            if (current && st.lengthMs > 0) {
                Bar(st.positionMs.toFloat() / st.lengthMs)
            }
        }
    }
}

/**
 * Shared status lines: notice, error, a low-RAM warning, and a message telling the user to close
 * ARKA while its model holds RAM.
 */
@Composable
private fun Messages(st: MusicState) {
    if (st.notice.isNotEmpty()) Text(st.notice, style = text(13.sp, color = Good), modifier = Modifier.padding(horizontal = 6.dp))
    if (st.error.isNotEmpty()) Text(st.error, style = text(13.sp, color = Warn), modifier = Modifier.padding(horizontal = 6.dp))
    // RAM bebas di bawah 3,5 GB: peringatkan bahwa HP bisa memakai swap.
    if (!st.running && !st.engineBusy && st.freeRam in 1L until MusicViewModel.RAM_NEEDED) {
        Text("RAM tersedia ${MusicViewModel.gb(st.freeRam)}. Tutup aplikasi lain dulu; kalau RAM kurang, HP memakai swap dan lagu bisa butuh berjam-jam.",
            style = text(13.sp, color = Warn), modifier = Modifier.padding(horizontal = 6.dp))
    }
    if (st.engineBusy && !st.running) {
        Text("Model ARKA masih di RAM. Tutup layar ARKA supaya lagu bisa dibuat.", style = text(13.sp, color = Warn),
            modifier = Modifier.padding(horizontal = 6.dp))
    }
}

/**
 * Thin rounded progress bar used for download, generation and playback.
 */
@Composable
private fun Bar(fraction: Float) {
    // Clamps the fraction so any overshoot draws as a full bar, for example 1.02 becomes 1.
    LinearProgressIndicator(
        { fraction.coerceIn(0f, 1f) },
        Modifier.fillMaxWidth().height(6.dp).clip(CircleShape),
        color = Orbit.ice, trackColor = Color.White.copy(alpha = 0.2f),
    )
}

/**
 * Formats seconds as minutes and zero-padded seconds, so 125 becomes "2:05" and 30 becomes "0:30".
 */
private fun mmss(sec: Int) = "%d:%02d".format(sec / 60, sec % 60)
