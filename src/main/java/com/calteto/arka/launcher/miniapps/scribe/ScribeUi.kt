package com.calteto.arka.launcher.miniapps.scribe

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.VolumeUp
import androidx.compose.material.icons.rounded.AddTask
import androidx.compose.material.icons.rounded.AudioFile
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.GraphicEq
import androidx.compose.material.icons.rounded.Mic
import androidx.compose.material.icons.rounded.MoreVert
import androidx.compose.material.icons.rounded.Stop
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.calteto.arka.launcher.miniapps.Choice
import com.calteto.arka.launcher.miniapps.Header
import com.calteto.arka.launcher.miniapps.ModelPhase
import com.calteto.arka.launcher.miniapps.RunButton
import com.calteto.arka.launcher.miniapps.SmallAction
import com.calteto.arka.launcher.miniapps.ThinkingDots
import com.calteto.arka.launcher.ui.GlassIconButton
import com.calteto.arka.launcher.ui.Orb
import com.calteto.arka.launcher.ui.Orbit
import com.calteto.arka.launcher.ui.hud
import com.calteto.arka.launcher.ui.mono
import com.calteto.arka.launcher.ui.text
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

private val Warn = Color(0xFFFFC46B)
private val DATE = SimpleDateFormat("d MMM yyyy, HH.mm", Locale.forLanguageTag("id-ID"))

/** Audio Scribe: rekam atau impor audio → transkrip, ringkasan, dan tindakan, tersimpan sebagai catatan. */
@Composable
fun ScribeScreen(onBack: () -> Unit, model: ScribeViewModel = viewModel()) {
    val s by model.state.collectAsStateWithLifecycle()
    val context = LocalContext.current
    BackHandler { if (!model.back()) onBack() }
    // Layar tetap menyala selagi merekam, memproses, atau membacakan.
    val view = LocalView.current
    val keepOn = s.screen == ScribeScreen.RECORDING || s.screen == ScribeScreen.WORK || s.speaking
    DisposableEffect(keepOn) {
        view.keepScreenOn = keepOn
        KeepScreenOnDisposable(view)
    }
    val mic = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { if (it) model.startRecording() }
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { it?.let(model::importAudio) }

    Column(
        Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding().padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        when (s.screen) {
            ScribeScreen.HOME -> {
                val sub = when (s.phase) {
                    ModelPhase.LOADING -> "Menyiapkan pendengaran model…"
                    ModelPhase.NO_MODEL -> "Model belum diunduh"
                    ModelPhase.READY -> "Offline · ${s.modelLabel}"
                }
                Header("Audio Scribe", sub, onBack) { Icon(Icons.Rounded.GraphicEq, null) }
                RunButton(enabled = s.phase == ModelPhase.READY, label = "Mulai merekam", icon = Icons.Rounded.Mic) {
                    val granted = ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) ==
                        PackageManager.PERMISSION_GRANTED
                    if (granted) model.startRecording() else mic.launch(Manifest.permission.RECORD_AUDIO)
                }
                SmallAction(Icons.Rounded.AudioFile, "Impor file audio") { picker.launch(arrayOf("audio/*")) }
                Notes(s.notes, model::open)
            }
            ScribeScreen.RECORDING -> {
                Header("Merekam", "Maks. ${ScribeAudio.stamp(SCRIBE_MAX_SECONDS)}", { model.back() })
                Column(
                    Modifier.weight(1f).fillMaxWidth(),
                    Arrangement.spacedBy(20.dp, Alignment.CenterVertically),
                    Alignment.CenterHorizontally,
                ) {
                    Orb(160.dp, alive = true, level = s.level)
                    Text(ScribeAudio.stamp(s.recordedSec), style = mono(28.sp, 700, Orbit.bone))
                }
                RunButton(enabled = true, label = "Selesai & proses", icon = Icons.Rounded.Stop, onClick = model::finishRecording)
            }
            ScribeScreen.WORK -> {
                Header("Memproses", s.modelLabel, { model.back() })
                ThinkingDots(s.step)
                if (s.progress >= 0f) LinearProgressIndicator({ s.progress }, Modifier.fillMaxWidth(), color = Orbit.lime)
                Text(s.partial.takeLast(600), Modifier.weight(1f), style = text(14.sp, alpha = 0.8f))
                RunButton(enabled = true, label = "Batal", icon = Icons.Rounded.Close, working = true, onClick = model::cancelWork)
            }
            ScribeScreen.RESULT -> s.current?.let { Result(it, s, model) }
        }
        if (s.error.isNotEmpty()) Text(s.error, style = text(13.sp, color = Warn))
    }
}

/** Daftar catatan tersimpan; ketuk untuk membuka. */
@Composable
private fun ColumnScope.Notes(notes: List<ScribeNote>, onOpen: (String) -> Unit) {
    Column(Modifier.weight(1f).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        if (notes.isEmpty()) Text("Belum ada catatan. Rekam rapat, kuliah, atau ide (maks. 15 menit).", style = text(14.sp, alpha = 0.7f))
        notes.forEach { n ->
            Column(
                Modifier.fillMaxWidth().hud(RoundedCornerShape(20.dp), Orbit.hull.copy(alpha = 0.88f))
                    .clickable(role = Role.Button) { onOpen(n.id) }.padding(14.dp),
            ) {
                Text(n.title, style = text(15.sp, 700))
                Text(
                    "${DATE.format(Date(n.createdAt))} · ${ScribeAudio.stamp(n.durationSec)} · ${n.actions.size} tindakan",
                    style = mono(10.sp, 500),
                )
            }
        }
    }
}

/** Catatan terbuka: tab ringkasan/tindakan/transkrip, menu bagikan/hapus, dan bacakan. */
@Composable
private fun ColumnScope.Result(note: ScribeNote, s: ScribeState, model: ScribeViewModel) {
    val context = LocalContext.current
    var tab by remember { mutableStateOf(Tab.SUMMARY) }
    var menu by remember { mutableStateOf(false) }
    Header(note.title, "${DATE.format(Date(note.createdAt))} · ${ScribeAudio.stamp(note.durationSec)}", { model.back() }) {
        Box {
            GlassIconButton(Icons.Rounded.MoreVert, "Menu", { menu = true })
            DropdownMenu(menu, { menu = false }, shape = RoundedCornerShape(18.dp), containerColor = Color(0xF2141A24)) {
                DropdownMenuItem(
                    ScribeMenuItems.shareLabel, { menu = false; share(context, note) },
                    leadingIcon = ScribeMenuItems.shareIcon,
                )
                DropdownMenuItem(
                    ScribeMenuItems.deleteLabel, { menu = false; model.delete(note.id) },
                    leadingIcon = ScribeMenuItems.deleteIcon,
                )
            }
        }
    }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Tab.entries.forEach { Choice(it.label, tab == it) { tab = it } }
    }
    Column(Modifier.weight(1f).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        when (tab) {
            Tab.SUMMARY -> note.points.forEach { Text("• $it", style = text(15.sp)) }
            Tab.ACTIONS -> {
                if (note.actions.isEmpty()) Text("Tidak ada tindakan.", style = text(14.sp, alpha = 0.7f))
                note.actions.forEachIndexed { i, a ->
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        Text(if (i in note.added) "✓ $a" else a, Modifier.weight(1f), style = text(15.sp))
                        if (i !in note.added) GlassIconButton(Icons.Rounded.AddTask, "Ke to-do: $a", { model.addTodo(i) }, 36.dp)
                    }
                }
                if (note.actions.indices.any { it !in note.added }) {
                    SmallAction(Icons.Rounded.AddTask, "Semua ke to-do") { model.addTodo(null) }
                }
            }
            Tab.TRANSCRIPT -> note.segments.forEach {
                Text("${ScribeAudio.stamp(it.startSec)}  ${it.text}", style = text(14.sp, alpha = 0.9f))
            }
        }
    }
    if (s.notice.isNotEmpty()) Text(s.notice, style = text(13.sp, color = Orbit.lime))
    RunButton(
        enabled = true, label = if (s.speaking) "Berhenti" else "Bacakan ringkasan",
        icon = if (s.speaking) Icons.Rounded.Stop else Icons.AutoMirrored.Rounded.VolumeUp,
        working = s.speaking, onClick = ToggleSpeakReference(model),
    )
}

/** Bagikan catatan sebagai teks: judul, poin, tindakan, lalu transkrip. */
private fun share(context: Context, n: ScribeNote) {
    val body = listOf(n.title, n.points.joinToString("\n") { "• $it" }, n.actions.joinToString("\n") { "☐ $it" }, n.transcript)
        .filter { it.isNotBlank() }.joinToString("\n\n")
    val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, body)
    context.startActivity(Intent.createChooser(send, n.title))
}
