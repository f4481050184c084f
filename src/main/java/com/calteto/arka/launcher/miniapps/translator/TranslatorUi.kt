package com.calteto.arka.launcher.miniapps.translator

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.Send
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.ExpandMore
import androidx.compose.material.icons.rounded.Keyboard
import androidx.compose.material.icons.rounded.SwapHoriz
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.calteto.arka.launcher.miniapps.Header
import com.calteto.arka.launcher.miniapps.LabTextField
import com.calteto.arka.launcher.miniapps.ModelPhase
import com.calteto.arka.launcher.miniapps.ThinkingDots
import com.calteto.arka.launcher.ui.GlassIconButton
import com.calteto.arka.launcher.ui.Orbit
import com.calteto.arka.launcher.ui.hud
import com.calteto.arka.launcher.ui.mono
import com.calteto.arka.launcher.ui.text

private val Warn = Color(0xFFFFC46B)
private val Me = Orbit.ice          // ucapan kamu
private val Them = Color(0xFFFFD86B) // lawan bicara

// Bendera tiap bahasa
private val FLAG = mapOf(
    Lang.EN to "\ud83c\uddec\ud83c\udde7", Lang.JA to "\ud83c\uddef\ud83c\uddf5",
    Lang.KO to "\ud83c\uddf0\ud83c\uddf7", Lang.ZH to "\ud83c\udde8\ud83c\uddf3",
    Lang.AR to "\ud83c\uddf8\ud83c\udde6", Lang.MS to "\ud83c\uddf2\ud83c\uddfe",
    Lang.TH to "\ud83c\uddf9\ud83c\udded", Lang.VI to "\ud83c\uddfb\ud83c\uddf3",
    Lang.HI to "\ud83c\uddee\ud83c\uddf3", Lang.DE to "\ud83c\udde9\ud83c\uddea",
    Lang.FR to "\ud83c\uddeb\ud83c\uddf7", Lang.ES to "\ud83c\uddea\ud83c\uddf8",
    Lang.NL to "\ud83c\uddf3\ud83c\uddf1", Lang.IT to "\ud83c\uddee\ud83c\uddf9",
    Lang.PT to "\ud83c\uddf5\ud83c\uddf9", Lang.RU to "\ud83c\uddf7\ud83c\uddfa",
    Lang.TR to "\ud83c\uddf9\ud83c\uddf7"
)
/**
 * Languages missing from FLAG fall back to a single generic symbol.
 */
private fun flag(l: Lang) = FLAG[l] ?: "\ud83c\udf10"

/* ───── Layar utama ───── */
@Composable
fun TranslatorScreen(onClose: () -> Unit, model: TranslatorViewModel = viewModel()) {
    // Collection pauses while the lifecycle is below STARTED.
    val s by model.state.collectAsStateWithLifecycle()
    val context = LocalContext.current
    val keyboard = LocalSoftwareKeyboardController.current
    // Sisi yang menunggu izin mikrofon — diset saat tombolnya ditekan,
    // dipakai setelah dialog izin di-OK.
    var pendingSide by remember { mutableStateOf<Side?>(null) }
    var langPickerOpen by remember { mutableStateOf(false) }
    var bigTurn by remember { mutableStateOf<Turn?>(null) }
    // The result callback only receives the granted flag, so the side comes from pendingSide,
    // which record() sets just before launching. If permission is refused, no recording starts.
    val permLauncher =
        rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            if (granted) pendingSide?.let(model::toggleRecording)
        }

    /* ───── Rekam mikrofon lalu terjemahkan ───── */
    fun record(side: Side) {
        // Checked on every tap, so permission revoked in settings is noticed. When already
        // granted, the dialog is skipped and the tap goes straight to the model.
        val granted = ContextCompat.checkSelfPermission(
            context, Manifest.permission.RECORD_AUDIO
        ) == PackageManager.PERMISSION_GRANTED
        if (granted) model.toggleRecording(side)
        else { pendingSide = side; permLauncher.launch(Manifest.permission.RECORD_AUDIO) }
    }

    // Layar tetap menyala selagi rekam/terjemah/bicara.
    val view = LocalView.current
    // True while recording, translating or speaking. Keying the effect on this value means each
    // flip disposes the old effect, which clears the flag, then sets it again. Leaving the screen
    // always clears it.
    val active = s.recording != null || s.working != null || s.speaking
    DisposableEffect(active) {
        view.keepScreenOn = active
        onDispose { view.keepScreenOn = false }
    }
    // Model work is stopped before closing, so recording or speech does not carry on after the
    // screen is gone.
    BackHandler { model.stopAll(); onClose() }

    val listState = rememberLazyListState()
    // Keyed on turn count and partial length, so every streamed chunk re-scrolls, not just each
    // finished turn. The count includes the in-progress bubble: 3 turns plus work in progress
    // gives total 4 and scrolls to index 3, the "working" item. The guide item only appears when
    // total is 0, so it never shifts this index.
    LaunchedEffect(s.turns.size, s.partial.length) {
        val total = s.turns.size + if (s.working != null) 1 else 0
        if (total > 0) listState.animateScrollToItem(total - 1)
    }

    Column(
        Modifier.fillMaxSize()
            .statusBarsPadding().navigationBarsPadding().imePadding()
            .padding(horizontal = 16.dp)
            .padding(top = 12.dp, bottom = 12.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // Exhaustive over ModelPhase, so a new phase must be given a subtitle here.
        val sub = when (s.phase) {
            ModelPhase.LOADING -> "Menyiapkan pendengaran model…"
            ModelPhase.NO_MODEL -> "Model belum diunduh"
            ModelPhase.READY -> "Offline · tanpa internet"
        }
        Header("Juru Bahasa", sub, onClose) {
            Text(s.lang.label)
        }

        // Bilah bahasa: tap untuk memilih bahasa lawan. Bahasa tanpa suara
        // ditandai TEKS.
        Row(
            Modifier
                .fillMaxWidth()
                .hud(
                    RoundedCornerShape(18.dp),
                    Orbit.hull.copy(alpha = 0.9f), Them.copy(alpha = 0.4f)
                )
                .clickable(
                    role = Role.Button,
                    onClickLabel = "Ganti bahasa"
                ) { langPickerOpen = true }
                .padding(horizontal = 14.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            Text("\ud83c\uddee\ud83c\udde9 Indonesia", style = text(15.sp, 700, Me))
            Icon(Icons.Rounded.SwapHoriz, null, Modifier.size(18.dp), tint = Orbit.mist)
            Text(
                "${flag(s.lang)} ${s.lang.label}",
                modifier = Modifier.weight(1f),
                style = text(15.sp, 700, Them)
            )
            // Languages that cannot be spoken are marked TEKS next to their label.
            if (!s.lang.canSpeak) Text("TEKS", style = mono(9.sp, 700, Orbit.mist, 1.2.sp))
            Icon(
                Icons.Rounded.ExpandMore, "Pilih bahasa",
                Modifier.size(20.dp), tint = Orbit.mist
            )
        }

        // Status model/bahasa.
        if (s.note.isNotEmpty()) Text(
            s.note,
            modifier = Modifier.padding(horizontal = 6.dp),
            style = text(13.sp, color = Warn)
        )

        // ───── Papan percakapan ─────────────────────────────────────
        LazyColumn(
            Modifier.weight(1f).fillMaxWidth(),
            state = listState,
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // panduan singkat saat papan masih kosong
            if (s.turns.isEmpty() && s.working == null) item { HowTo(s.lang) }
            // Rows are keyed by turn id, so inserting turns keeps each row's state and scroll
            // position tied to its turn.
            items(s.turns, key = { it.id }) { turn -> TurnRow(turn, model) { bigTurn = it } }
            if (s.working != null) {
                item(key = "working") {
                    // The in-progress bubble sits on the same side as the speaker: right for ME,
                    // left for THEM.
                    val mine = s.working == Side.ME
                    Row(Modifier.fillMaxWidth(),
                        horizontalArrangement = if (mine) Arrangement.End else Arrangement.Start,
                        verticalAlignment = Alignment.Top
                    ) {
                        Box(
                            Modifier
                                .widthIn(max = 320.dp)
                                .hud(
                                    RoundedCornerShape(18.dp),
                                    Orbit.hullElevated.copy(alpha = 0.9f),
                                    (if (mine) Me else Them).copy(alpha = 0.45f)
                                )
                                .padding(14.dp)
                        ) {
                            // A blank partial shows the thinking dots. Otherwise only the last 240
                            // characters are shown, so a 1000-character partial displays
                            // characters 760 to 999 and the bubble stays short.
                            if (s.partial.isBlank())
                                ThinkingDots("Menerjemahkan…")
                            else Text(
                                s.partial.takeLast(240), style = text(14.sp, alpha = 0.8f)
                            )
                        }
                    }
                }
            }
        }

        // ───── Area ketik ─────────────────────────────────────────
        if (s.typing) Row(
            Modifier,
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            val other = s.lang
            Text(
                if (s.textSide == Side.ME) "ID → ${other.name}" else "${other.name} → ID",
                modifier = Modifier
                    .hud(
                        CircleShape, Orbit.hullElevated,
                        (if (s.textSide == Side.ME) Me else Them).copy(alpha = 0.5f)
                    )
                    .clickable(role = Role.Button, onClickLabel = "Balik arah") { model.toggleTextSide() }
                    .padding(horizontal = 12.dp, vertical = 12.dp),
                style = mono(12.sp, 700, if (s.textSide == Side.ME) Me else Them, 0.4.sp)
            )
            Box(Modifier.weight(1f)) {
                LabTextField(
                    s.text, model::setText,
                    if (s.textSide == Side.ME) "Ketik bahasa Indonesia…" else "Ketik bahasa ${other.label}…"
                ) { keyboard?.hide(); model.translateText() }
            }
            GlassIconButton(
                Icons.AutoMirrored.Rounded.Send, "Terjemahkan",
                { keyboard?.hide(); model.translateText() }
            )
        }

        // ───── Panel mikrofon + toggle teks ───────────────────────
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // Each button is highlighted only while recording is on its own side. Only one side
            // can be active at a time.
            SpeakButton(
                "Saya", "\ud83c\uddee\ud83c\udde9 Indonesia", Me, s.recording == Side.ME, s,
                Modifier.weight(1f)
            ) { record(Side.ME) }
            GlassIconButton(
                if (s.typing) Icons.Rounded.Close else Icons.Rounded.Keyboard,
                if (s.typing) "Tutup ketik" else "Ketik",
                model::toggleTyping, 48.dp
            )
            SpeakButton(
                "Lawan", "${flag(s.lang)} ${s.lang.label}", Them,
                s.recording == Side.THEM, s, Modifier.weight(1f)
            ) { record(Side.THEM) }
        }
    }

    // Choosing a language closes the picker. Dismissing closes it without changing the language.
    if (langPickerOpen) LangPicker(
        s.lang,
        { model.setLang(it); langPickerOpen = false },
        { langPickerOpen = false }
    )
    // Clearing bigTurn closes the large view. Speak replays the turn being shown.
    bigTurn?.let { t ->
        BigView(t, { model.speak(t) }, { bigTurn = null })
    }
}
