/*
 * Builds the two-way interpreter screen: the user speaks or types Indonesian, the other person
 * speaks or types the chosen language, and each finished exchange appears as a card on a scrolling
 * board. TranslatorScreen collects TranslatorState from TranslatorViewModel and draws it. Every
 * button hands its intent back to the model (record, translate, set language, speak, copy, clear),
 * and the new state then flows back into the UI. Purely visual state stays local to the screen:
 * which side is waiting for microphone permission, whether the language picker is open, and which
 * turn is enlarged. The private composables beneath it only draw what they are given and report
 * taps through callbacks.
 */
package com.calteto.arka.launcher.miniapps.translator

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.activity.compose.BackHandler
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.Send
import androidx.compose.material.icons.automirrored.rounded.VolumeOff
import androidx.compose.material.icons.automirrored.rounded.VolumeUp
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.ContentCopy
import androidx.compose.material.icons.rounded.DeleteSweep
import androidx.compose.material.icons.rounded.ExpandMore
import androidx.compose.material.icons.rounded.Keyboard
import androidx.compose.material.icons.rounded.Mic
import androidx.compose.material.icons.rounded.OpenInFull
import androidx.compose.material.icons.rounded.ScreenRotation
import androidx.compose.material.icons.rounded.Stop
import androidx.compose.material.icons.rounded.SwapHoriz
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.calteto.arka.launcher.miniapps.Header
import com.calteto.arka.launcher.miniapps.LabTextField
import com.calteto.arka.launcher.miniapps.MiniMarkdown
import com.calteto.arka.launcher.miniapps.ModelPhase
import com.calteto.arka.launcher.miniapps.ThinkingDots
import com.calteto.arka.launcher.miniapps.scribe.ScribeAudio
import com.calteto.arka.launcher.ui.GlassIconButton
import com.calteto.arka.launcher.ui.Orbit
import com.calteto.arka.launcher.ui.hud
import com.calteto.arka.launcher.ui.mono
import com.calteto.arka.launcher.ui.text

/**
 * Colour for the model or language status note shown under the language bar.
 */
private val Warn = Color(0xFFFFC46B)
/**
 * Accent used for everything on the user's side: the left label of the language bar, the "Saya"
 * button, the user's cards and the in-progress bubble when the user is speaking.
 */
private val Me = Orbit.ice          // ucapan kamu
/**
 * Accent for the other person's side; it also marks the selected chip in the language picker and
 * the "CARA PAKAI" heading.
 */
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
 * Any language without an entry in FLAG gets one shared fallback string, so callers never receive
 * null and never need to check for one.
 */
private fun flag(l: Lang) = FLAG[l] ?: "\ud83c\udf10"

/* ───── Layar utama ───── */
@Composable
fun TranslatorScreen(onBack: () -> Unit, model: TranslatorViewModel = viewModel()) {
    // The State object is kept alongside the delegated value s so that translatorRow and
    // swapTextSide can read state.value themselves when they run; a click handler then sees the
    // current state, not a value captured during composition.
    val state = model.state.collectAsStateWithLifecycle()
    val s by state
    val context = LocalContext.current
    // This can be null when no software keyboard controller exists, which is why every hide() call
    // is null-safe.
    val keyboard = LocalSoftwareKeyboardController.current
    // Sisi yang menunggu izin mikrofon — diset saat tombolnya ditekan,
    // dipakai setelah dialog izin di-OK.
    var pendingSide by remember { mutableStateOf<Side?>(null) }
    // The next two flags are local UI state: whether the language dialog is showing, and which
    // turn is enlarged in BigView (null means none).
    var langPickerOpen by remember { mutableStateOf(false) }
    var bigTurn by remember { mutableStateOf<Turn?>(null) }
    // The permission callback only receives a granted flag, so the side comes from pendingSide. If
    // permission is denied, nothing is recorded and pendingSide keeps its old value until the next
    // request overwrites it.
    val permLauncher =
        rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            if (granted) pendingSide?.let(model::toggleRecording)
        }

    /* ───── Rekam mikrofon lalu terjemahkan ───── */
    fun record(side: Side) {
        // Permission is checked again on every press, because the user can revoke it at any time
        // from system settings.
        val granted = ContextCompat.checkSelfPermission(
            context, Manifest.permission.RECORD_AUDIO
        ) == PackageManager.PERMISSION_GRANTED
        // With permission the press toggles recording straight away, so a second press on the same
        // side stops it. Without permission the side is remembered and the system dialog is
        // launched; recording starts only from the launcher callback.
        if (granted) model.toggleRecording(side)
        else { pendingSide = side; permLauncher.launch(Manifest.permission.RECORD_AUDIO) }
    }

    // Layar tetap menyala selagi rekam/terjemah/bicara.
    val view = LocalView.current
    // The screen counts as active while a side is recording, a translation is running, or speech
    // is playing.
    val active = s.recording != null || s.working != null || s.speaking
    // The effect is keyed on active, so every change disposes the old effect and runs a new one.
    // onDispose first clears the flag, and the new run then sets it to the current value. When the
    // screen leaves composition, the disposal always turns keep-screen-on off.
    DisposableEffect(active) {
        view.keepScreenOn = active
        onDispose { view.keepScreenOn = false }
    }
    // System back stops all recording, translation and speech before leaving. The header's back
    // arrow does the same, so both exits leave nothing running in the background.
    BackHandler { model.stopAll(); onBack() }

    // The list state is shared with the LaunchedEffect below, so the board can scroll itself to
    // the newest item.
    val listState = rememberLazyListState()
    // Keyed on turn count, partial length and the working side, so the new in-progress bubble and
    // every streamed chunk re-scroll, not just each finished turn. The count includes the
    // in-progress bubble: 3 turns plus work in progress
    // gives total 4 and scrolls to index 3, the "working" item. The guide item only appears when
    // total is 0, so it never shifts this index.
    LaunchedEffect(s.turns.size, s.partial.length, s.working) {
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
        // This `when` is used as an expression over the ModelPhase enum, so it compiles only while
        // it covers every phase; adding a phase means adding a subtitle here.
        val sub = when (s.phase) {
            ModelPhase.LOADING -> "Menyiapkan pendengaran model…"
            ModelPhase.NO_MODEL -> "Model belum diunduh"
            ModelPhase.READY -> "Offline · tanpa internet"
        }
        // The header's trailing content is the row of clear and auto-speak buttons. It receives
        // the State object rather than s, so it reads the latest value itself.
        Header("Juru Bahasa", sub, { model.stopAll(); onBack() }) {
            translatorRow(model, state)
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
            // The user's side is fixed to Indonesian; only the right-hand language comes from
            // state.
            Text("\ud83c\uddee\ud83c\udde9 Indonesia", style = text(15.sp, 700, Me))
            Icon(Icons.Rounded.SwapHoriz, null, Modifier.size(18.dp), tint = Orbit.mist)
            // The weight makes the chosen language take up the remaining width, which pushes the
            // TEKS tag and the arrow to the right edge.
            Text(
                "${flag(s.lang)} ${s.lang.label}",
                modifier = Modifier.weight(1f),
                style = text(15.sp, 700, Them)
            )
            // Shown only for languages whose canSpeak is false, so the user knows the translation
            // will not be read aloud.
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
            // Cards are keyed by turn id, so LazyColumn can keep each row's identity as turns are
            // added or cleared. Compose requires these keys to be unique within the list.
            items(s.turns, key = { it.id }) { turn -> TurnRow(turn, model) { bigTurn = it } }
            // The in-progress bubble exists only while a side is working. It is the last item,
            // which is the index the auto-scroll effect targets.
            if (s.working != null) {
                // A fixed key keeps this bubble a single stable item while its text streams in.
                item(key = "working") {
                    // The bubble sits on the same side as that speaker's finished cards: right for
                    // the user, left for the other person.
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
                            // Before any output arrives, animated dots are shown. After that only
                            // the last 240 characters are displayed; for example, a partial of
                            // 1,000 characters shows characters 760 to 999, so the newest text
                            // stays visible in the bubble.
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
            // The direction chip uses the enum name (for example "ID → JA" while the user is
            // typing), while the placeholder uses the readable label.
            val other = s.lang
            // The chip's colour and arrow follow textSide. Tapping it calls swapTextSide, which
            // flips which language the typed text is treated as.
            Text(
                if (s.textSide == Side.ME) "ID → ${other.name}" else "${other.name} → ID",
                modifier = Modifier
                    .hud(
                        CircleShape, Orbit.hullElevated,
                        (if (s.textSide == Side.ME) Me else Them).copy(alpha = 0.5f)
                    )
                    .clickable(role = Role.Button, onClickLabel = "Balik arah") { swapTextSide(model, state) }
                    .padding(horizontal = 12.dp, vertical = 12.dp),
                style = mono(12.sp, 700, if (s.textSide == Side.ME) Me else Them, 0.4.sp)
            )
            // The weight lets the text field take all the width left between the direction chip
            // and the send button.
            Box(Modifier.weight(1f)) {
                // Submitting from the keyboard does what the send button does: it hides the
                // keyboard, then asks the model to translate the current text.
                LabTextField(
                    s.text, model::setText,
                    if (s.textSide == Side.ME) "Ketik bahasa Indonesia…" else "Ketik bahasa ${other.label}…"
                ) { keyboard?.hide(); model.translateText() }
            }
            // The keyboard is hidden before translating so the board below it becomes visible
            // again as the result arrives.
            GlassIconButton(
                Icons.AutoMirrored.Rounded.Send, "Terjemahkan",
                { keyboard?.hide(); model.translateText() }
            )
        }

        // ───── Panel mikrofon + toggle teks ───────────────────────
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // Each SpeakButton is "on" only when recording is set to its own side; both buttons
            // receive the whole state so they can work out whether they are enabled.
            SpeakButton(
                "Saya", "\ud83c\uddee\ud83c\udde9 Indonesia", Me, s.recording == Side.ME, s,
                Modifier.weight(1f)
            ) { record(Side.ME) }
            // One button toggles typing mode; its icon and label switch between open and close to
            // match s.typing.
            GlassIconButton(
                if (s.typing) Icons.Rounded.Close else Icons.Rounded.Keyboard,
                if (s.typing) "Tutup ketik" else "Ketik",
                model::toggleTyping, 48.dp
            )
            // The other person's button shows the chosen language label, and it calls record with
            // THEM, so the model knows which language to listen for.
            SpeakButton(
                "Lawan", "${flag(s.lang)} ${s.lang.label}", Them,
                s.recording == Side.THEM, s, Modifier.weight(1f)
            ) { record(Side.THEM) }
        }
    }

    // Choosing a language stores it through the model and closes the dialog. Dismissing without a
    // choice only closes it.
    if (langPickerOpen) LangPicker(
        s.lang,
        { model.setLang(it); langPickerOpen = false },
        { langPickerOpen = false }
    )
    // BigView is shown for as long as bigTurn is set; closing it resets bigTurn to null, and its
    // speak button reads the same turn aloud.
    bigTurn?.let { t ->
        BigView(t, { model.speak(t) }, { bigTurn = null })
    }
}

/** Tombol bicara sebuah kartu: minta izin mikrofon bila perlu, lalu alihkan rekaman sisi ini. */
private fun startRecording(
    context: Context,
    model: TranslatorViewModel,
    recordPermission: ManagedActivityResultLauncher<String, Boolean>,
    pendingSide: MutableState<Side>,
    target: Side,
) {
    val granted = context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) ==
        PackageManager.PERMISSION_GRANTED
    if (granted) {
        model.toggleRecording(target)
    } else {
        pendingSide.value = target
        recordPermission.launch(Manifest.permission.RECORD_AUDIO)
    }
}

private fun cancelOrInvoke(model: TranslatorViewModel, action: () -> Unit, state: State<TranslatorState>) {
    if (state.value.recording != null || state.value.working != null) {
        model.cancel()
    } else {
        action()
    }
}

@Composable
private fun translatorRow(model: TranslatorViewModel, state: State<TranslatorState>) {
    Row(
        Modifier,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Bersihkan percakapan, hanya bila sudah ada giliran.
        if (state.value.turns.isNotEmpty()) {
            // The clear button appears only once at least one turn exists; its click handler is a
            // TranslatorClearAction built from the model.
            GlassIconButton(Icons.Rounded.DeleteSweep,
                contentDescription = "Bersihkan percakapan",
                onClick = TranslatorClearAction(model))
        }
        // Saklar "bacakan otomatis".
        val spk = state.value.autoSpeak
        // Icon and spoken description both follow autoSpeak, so the button always shows the
        // current setting; the click handler is a TranslatorToggleAutoSpeakAction built from the
        // model.
        GlassIconButton(
            if (spk) Icons.AutoMirrored.Rounded.VolumeUp else Icons.AutoMirrored.Rounded.VolumeOff,
            contentDescription = if (spk) "Bacakan otomatis: nyala" else "Bacakan otomatis: mati",
            onClick = TranslatorToggleAutoSpeakAction(model),
        )
    }
}

/** Tukar textSide antara SAYA dan LAWAN. */
private fun swapTextSide(model: TranslatorViewModel, state: State<TranslatorState>) {
    // The side is computed from state.value when the click happens, so two quick taps alternate
    // ME, THEM, ME rather than repeating the same value.
    model.setTextSide(if (state.value.textSide == Side.ME) Side.THEM else Side.ME)
}

/** Panduan dwi-arah ringkas. */
@Composable
private fun HowTo(lang: Lang) {
    // The guide is shown only while the board has no turns and no work in progress, so it
    // disappears with the first translation.
    Column(
        Modifier.fillMaxWidth()
            .hud(RoundedCornerShape(20.dp), Orbit.hull.copy(alpha = 0.85f))
            .padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("CARA PAKAI", style = mono(10.sp, 600, Them, 1.6.sp))
        Step("1", "Tekan **Saya**, bicara bahasa Indonesia, lalu tekan lagi.", Me)
        // The middle step changes with canSpeak: speakable languages promise the translation will
        // be read aloud, and other languages say the output is text only.
        Step("2", "ARKA menerjemahkan ke ${lang.label}${if (lang.canSpeak) " dan membacakannya." else " (bahasa ini teks saja)."}", Orbit.bone)
        Step("3", "Lawan bicara menekan **Lawan** dan menjawab dalam ${lang.label}.", Them)
        Text(
            "Ketuk ⤢ di terjemahan untuk menampilkannya besar ke lawan bicara. " +
            "Maks. 30 detik per giliran; semua diproses di HP.",
            style = text(12.sp, alpha = 0.65f),
        )
    }
}

@Composable
private fun Step(num: String, body: String, accent: Color) {
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
        Text(num, style = mono(13.sp, 700, accent, 0.sp), modifier = Modifier.padding(top = 1.dp))
        // Bodies go through MiniMarkdown.inline, so the **Saya** and **Lawan** markers in the
        // steps appear as inline markup rather than as literal asterisks.
        Text(MiniMarkdown.inline(body), style = text(14.sp, alpha = 0.9f))
    }
}

// Speak button: a pill with a pulsing circle that shows a microphone or a stop icon, and two
// labels whose text and weight change with whether recording is active.
@Composable
private fun SpeakButton(
    who: String, lang: String, color: Color, on: Boolean,
    st: TranslatorState, modifier: Modifier, onClick: () -> Unit,
) {
    // A button is enabled only when the model is READY, no translation is running, and either
    // nobody is recording or this side is the one recording. While one side records, the other
    // button is therefore disabled, but the recording side stays tappable so it can be stopped.
    val ready = st.phase == ModelPhase.READY && st.working == null &&
        (st.recording == null || on)
    // While recording, the circle scales with st.level: a level of 0.5 gives 1 + 0.4 × 0.5 = 1.2.
    // When not recording it rests at 1, and animateFloatAsState smooths the jumps between
    // readings.
    val swell by animateFloatAsState(if (on) 1f + 0.4f * st.level else 1f, label = "swell")
    // An active button is filled with its full accent colour. An idle button is tinted at 0.14
    // alpha when enabled and 0.05 when disabled, so the states can be told apart at a glance.
    Row(
        modifier
            .height(64.dp)
            .hud(
                RoundedCornerShape(32.dp),
                if (on) color else color.copy(alpha = if (ready) 0.14f else 0.05f),
                color.copy(alpha = if (ready) 0.6f else 0.2f),
            )
            .clickable(
                enabled = ready, onClickLabel = if (on) "Selesai bicara" else "Bicara: $lang",
                role = Role.Button, onClick = onClick,
            )
            .padding(horizontal = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The circle becomes a dark translucent disc with a stop icon while recording; otherwise
        // it shows the accent with a microphone icon, dimmed to 0.3 alpha when disabled.
        Box(
            Modifier
                .size(38.dp)
                .scale(swell)
                .clip(CircleShape)
                .background(if (on) Orbit.void.copy(alpha = 0.25f) else color.copy(alpha = if (ready) 1f else 0.3f)),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                if (on) Icons.Rounded.Stop else Icons.Rounded.Mic,
                null, Modifier.size(20.dp), Orbit.void,
            )
        }
        Column {
            // While recording, the name label is replaced by "Selesai" and the elapsed time
            // formatted by ScribeAudio.stamp from recordedSec.
            Text(
                if (on) "Selesai · ${ScribeAudio.stamp(st.recordedSec)}" else who,
                style = text(15.sp, 700, if (on) Orbit.void else Orbit.bone, if (ready) 1f else 0.5f),
            )
            Text(
                lang,
                style = text(12.sp, if (on) 600 else 400, if (on) Orbit.void else Orbit.bone, if (ready) 0.8f else 0.4f),
            )
        }
    }
}

@Composable
private fun TurnCard(turn: Turn, onSpeak: () -> Unit, onCopy: () -> Unit, onBig: () -> Unit) {
    // The user's cards are aligned right and the other person's left, each in its own accent, so
    // the board reads like a two-sided chat.
    val isMe = turn.side == Side.ME
    val accent = if (isMe) Me else Them
    Row(Modifier.fillMaxWidth(),
        horizontalArrangement = if (isMe) Arrangement.End else Arrangement.Start,
        verticalAlignment = Alignment.Top) {
        // The corner with the small radius points toward the speaker's side of the screen:
        // bottom-right for the user, bottom-left for the other person.
        val shape = if (isMe) RoundedCornerShape(18.dp, 18.dp, 4.dp, 18.dp)
                    else RoundedCornerShape(18.dp, 18.dp, 18.dp, 4.dp)
        Column(
            Modifier.widthIn(max = 330.dp)
                .hud(shape, accent.copy(alpha = 0.10f), accent.copy(alpha = 0.45f))
                .padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // The header shows the direction of translation, from Indonesian to the target for the
            // user and the reverse for the other person, using the enum name.
            Text(
                if (isMe) "SAYA · ID → ${turn.lang.name}" else "LAWAN · ${turn.lang.name} → ID",
                style = mono(10.sp, 700, accent, 1.sp),
            )
            // The source text is drawn only when it is not blank, so a turn without recognised
            // original text shows just the translation.
            if (turn.original.isNotBlank()) {
                Text(turn.original, style = text(13.sp, alpha = 0.6f))
            }
            // Only the translation is selectable, so it can be copied by hand as well as with the
            // copy button.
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

/** Satu giliran di papan: kartunya dengan tombol bacakan, salin, dan tampilan besar ([onBig]). */
@Composable
private fun TurnRow(turn: Turn, model: TranslatorViewModel, onBig: (Turn) -> Unit) {
    // The three callbacks are remembered against the model and the turn, so TurnCard receives the
    // same lambda instances across recompositions of an unchanged turn.
    val onSpeak = remember(model, turn) { { model.speak(turn) } }
    val onCopy = remember(model, turn) { { model.copy(turn) } }
    // This lambda is keyed only on the turn; the callback given by the screen always sets the same
    // bigTurn state.
    val onBigTurn = remember(turn) { { onBig(turn) } }
    TurnCard(turn, onSpeak, onCopy, onBigTurn)
}

@Composable
private fun SmallIcon(icon: ImageVector, label: String,
                      onClick: () -> Unit) {
    // The click area is the whole 34 dp circle; the inner 8 dp padding only shrinks the drawn
    // glyph.
    Icon(icon, contentDescription = label,
        modifier = Modifier.size(34.dp)
            .hud(CircleShape, Orbit.hullElevated.copy(alpha = 0.8f))
            .clickable(role = Role.Button, onClick = onClick)
            .padding(8.dp),
        tint = Orbit.bone.copy(alpha = 0.85f))
}

// Language picker dialog: lists every language and calls back on a choice.
@Composable
private fun LangPicker(
    lang: Lang,
    onPick: (Lang) -> Unit,
    onClose: () -> Unit,
) {
    // Tapping outside the dialog or pressing back calls onClose; only tapping a chip calls onPick.
    Dialog(onDismissRequest = onClose) {
        // The column scrolls vertically, so the full list of languages stays reachable on short
        // screens or in landscape.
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
                Icon(Icons.AutoMirrored.Rounded.VolumeUp, null, Modifier.size(14.dp), tint = Orbit.mist)
                Text("= bisa dibacakan; lainnya teks saja", style = text(12.sp, alpha = 0.6f))
            }
            // FlowRow wraps the chips onto as many lines as the width needs, instead of one long
            // row.
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Every Lang entry gets a chip. The current language is filled with the other
                // person's accent and uses dark text, and the speaker icon shows up only for
                // speakable languages.
                Lang.entries.forEach { l ->
                    val selected = l == lang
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

/**
 * Full-screen dialog showing one translated turn, with buttons to turn it
 * 180° for the person opposite, read it aloud and close it.
 */
@Composable
private fun BigView(turn: Turn, onSpeak: () -> Unit, onClose: () -> Unit) {
    // A turn spoken by the user starts rotated by 180°, because its translation is meant for the
    // person across the table. A turn from the other person starts upright for the user. The
    // rotate button toggles this either way.
    var flipped by remember { mutableStateOf(turn.side == Side.ME) }
    val accent = if (turn.side == Side.ME) Me else Them
    // Turning off the platform default width lets the dialog cover the whole screen instead of a
    // centred window.
    Dialog(onDismissRequest = onClose,
        properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(Orbit.void)
                .statusBarsPadding()
                .navigationBarsPadding()
                .padding(20.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Only this content column is rotated; the button row below stays upright for the
            // phone's owner.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .rotate(if (flipped) 180f else 0f),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The label names the language of the text shown: the target language for the
                // user's turns, and Indonesian for the other person's.
                Text(
                    text = if (turn.side == Side.ME) "${flag(turn.lang)} ${turn.lang.label.uppercase()}" else "🇮🇩 INDONESIA",
                    style = mono(13.sp, 700, accent, 2.sp),
                )
                Spacer(Modifier.height(16.dp))
                Text(
                    turn.translated,
                    style = text(34.sp, 700).copy(
                        textAlign = TextAlign.Center,
                        lineHeight = 44.sp,
                    ),
                )
            }
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp, Alignment.CenterHorizontally),
                verticalAlignment = Alignment.Top,
            ) {
                // The description tells the user what a tap will do next, based on the current
                // rotation.
                GlassIconButton(Icons.Rounded.ScreenRotation, if (flipped) "Putar balik" else "Putar 180°",
                    { flipped = !flipped }, 52.dp)
                GlassIconButton(Icons.AutoMirrored.Rounded.VolumeUp, "Bacakan", onSpeak, 52.dp)
                GlassIconButton(Icons.Rounded.Close, "Tutup", onClose, 52.dp)
            }
        }
    }
}
