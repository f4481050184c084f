/*
 * Draws the reader mini-app as three screens, chosen by the view model's state.screen: home,
 * working and result. Every displayed value comes from the collected ReaderState, and every user
 * action calls back into ReaderViewModel. The home screen collects pasted text or a link, lets the
 * user pick a summary length, and lists the reading history with search. The working screen shows
 * progress while a job runs. The result screen shows the bullet summary, key terms, the
 * question-and-answer thread and the collapsible source text. Small helpers derive a display host
 * from a URL and build one plain-text summary that both copy and share use.
 */
package com.calteto.arka.launcher.miniapps.reader

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.Send
import androidx.compose.material.icons.automirrored.rounded.VolumeUp
import androidx.compose.material.icons.rounded.AutoStories
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.ContentCopy
import androidx.compose.material.icons.rounded.ContentPaste
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material.icons.rounded.ExpandLess
import androidx.compose.material.icons.rounded.ExpandMore
import androidx.compose.material.icons.rounded.Link
import androidx.compose.material.icons.rounded.MoreVert
import androidx.compose.material.icons.rounded.OpenInNew
import androidx.compose.material.icons.rounded.Share
import androidx.compose.material.icons.rounded.Stop
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.calteto.arka.launcher.AiIntents
import com.calteto.arka.launcher.miniapps.Choice
import com.calteto.arka.launcher.miniapps.ConfirmDialog
import com.calteto.arka.launcher.miniapps.Header
import com.calteto.arka.launcher.miniapps.LabTextField
import com.calteto.arka.launcher.miniapps.MarkdownText
import com.calteto.arka.launcher.miniapps.MiniMarkdown
import com.calteto.arka.launcher.miniapps.RunButton
import com.calteto.arka.launcher.miniapps.SearchBar
import com.calteto.arka.launcher.miniapps.SmallAction
import com.calteto.arka.launcher.miniapps.ThinkingDots
import com.calteto.arka.launcher.miniapps.copyText
import com.calteto.arka.launcher.ui.GlassBox
import com.calteto.arka.launcher.ui.GlassChip
import com.calteto.arka.launcher.ui.GlassIconButton
import com.calteto.arka.launcher.ui.Orb
import com.calteto.arka.launcher.ui.Orbit
import com.calteto.arka.launcher.ui.hud
import com.calteto.arka.launcher.ui.mono
import com.calteto.arka.launcher.ui.text
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.collections.firstOrNull
import kotlin.collections.listOfNotNull
import kotlin.ranges.coerceIn
import kotlin.text.takeLast

/**
 * Used for the result screen's message and for error text, so warnings look the same on every
 * screen.
 */
private val Warn = Color(0xFFFFC46B)
/**
 * Accent for the history card badge and the result summary panel, drawn at lower alpha for fills
 * and borders.
 */
private val Tint = Color(0xFFFF8A5C)
// Date stamp format: d MMM yyyy, HH.mm
private val DATE = SimpleDateFormat("d MMM yyyy, HH.mm", Locale.forLanguageTag("id-ID"))

/**
 * Quick questions shown as chips only before the first question on a result; tapping one passes
 * the text straight to model.ask.
 */
private val SUGGESTED = listOf("Apa inti utamanya?", "Siapa saja yang terlibat?",
    "Apa kesimpulannya?", "Jelaskan lebih sederhana")

private fun host(url: String): String = runCatching {
    Uri.parse(url).host?.removePrefix("www.")
}.getOrNull() ?: ""

/**
 * Entry composable. It renders from the view model's state and sends back gestures to the view
 * model before closing.
 */
@Composable
fun ReaderScreen(
    onBack: () -> Unit,
    /* the shared text/URL to receive, if any */
    sharedText: String?,
    onSharedConsumed: () -> Unit,
    vm: ReaderViewModel = viewModel(),
) {
        // The lifecycle-aware collection pauses while the screen is below the started state, so
        // background state changes do not recompose it.
        val state by vm.state.collectAsStateWithLifecycle()

        // hand a shared item to the view model once, then report it handled
        sharedText?.let {
            // Keyed on the shared string, so the effect runs once per distinct value rather than
            // on every recomposition. onSharedConsumed lets the caller clear the value so it is
            // not received again.
            LaunchedEffect(it) { vm.receiveShared(it); onSharedConsumed() }
        }

        BackHandler {
            // vm.back() returning true means the view model handled the gesture itself, for
            // example by leaving a sub-screen; only false reaches onBack.
            if (!vm.back()) onBack()   // nothing left to go back to → close
        }

        /* keep the screen on while working, asking or speaking */
        val view = LocalView.current
        // True while a job runs, while a question is pending (asked is non-empty) or while speech
        // is playing.
        val keepOn = state.screen == ReaderScreen.WORK || state.asked.isNotEmpty() || state.speaking
        // Keyed on keepOn, so each change disposes the old effect, briefly clearing the flag, and
        // sets the new value. Leaving the screen always clears the flag.
        DisposableEffect(keepOn) {
            view.keepScreenOn = keepOn
            onDispose { view.keepScreenOn = false }
        }

        Column(
            modifier = Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .navigationBarsPadding()
                .imePadding()
                .padding(horizontal = 16.dp, vertical = 0.dp)
                .padding(top = 12.dp, bottom = 12.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // For RESULT with no current reading, nothing is drawn under the column.
            when (state.screen) {
                ReaderScreen.HOME -> Home(this, state, vm, onBack)
                ReaderScreen.WORK -> Working(state, vm)
                ReaderScreen.RESULT -> state.current?.let { Result(state, it, vm) }
            }
        }
}

// ── status ──────────

private fun status(s: ReaderState): String = when (s.phase) {
    // Maps each phase to the header subtitle; the same phases also decide the run button label and
    // whether it is enabled in Home.
    ReaderPhase.LOADING -> "Memuat ${s.modelName}…"
    ReaderPhase.NO_MODEL -> "Model belum diunduh"
    ReaderPhase.READY -> "Offline · ${s.modelName}"
}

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
    // Context is needed both for the clipboard service and for the chip that opens the model
    // download.
    val context = LocalContext.current
    val keyboard = LocalSoftwareKeyboardController.current
    // Reads only the first clip item, coerced to text. A null clip or text leaves the input
    // unchanged. Blank input is replaced, and otherwise the text is appended on a new line: "abc"
    // plus pasted "def" gives "abc\ndef".
    val paste = {
        val clip = context.getSystemService(ClipboardManager::class.java).primaryClip
        val text = clip?.getItemAt(0)?.coerceToText(context)?.toString()
        if (text != null) model.setInput(if (state.input.isBlank()) text else state.input + "\n" + text)
    }
    // Holds the reading awaiting delete confirmation. Null means no dialog. It is remembered here
    // so the dialog survives recomposition of the list.
    var confirmDelete by remember { mutableStateOf<Reading?>(null) }
    // A non-null result switches the input row to show the link's host and changes the run label
    // to the article form.
    val link = linkIn(state.input)

    Header("Baca & Ringkas", status(state), onClose) { Icon(Icons.Rounded.AutoStories, null) }
    // Home is not a ColumnScope extension, so the scope passed in is re-entered to give the body
    // weight(1f) inside the outer column.
    with(scope) {
        Column(
            Modifier.weight(1f).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // Shown only when no model is available; the rest of the screen stays usable, but the
            // run button stays disabled.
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
                // Positional arguments: value, change callback, placeholder, then a flag and a
                // height, as LabTextField declares them.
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
                    // The clear action appears only when there is something to clear.
                    if (state.input.isNotEmpty()) {
                        SmallAction(Icons.Rounded.Close, "Hapus") { model.setInput("") }
                    }
                    Spacer(Modifier.weight(1f))
                    // A link shows its host, or "Link" when no host can be parsed. Other non-empty
                    // input shows its length, for example 1234 characters gives "1234 karakter".
                    if (link != null) {
                        Icon(Icons.Rounded.Link, null, Modifier.size(16.dp), tint = Orbit.ice)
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
                    // Each chip shows the length's label and its point count, and the chip
                    // matching state.length is marked selected.
                    SummaryLength.entries.forEach { len ->
                        Choice("${len.label} · ${len.points}", state.length == len) { model.setLength(len) }
                    }
                }
            }

            // Running needs a ready model and non-blank input. Whitespace-only input counts as
            // empty here, although the clear button still shows for it.
            val canRun = state.phase == ReaderPhase.READY && state.input.isNotBlank()
            // Order matters: model phase is checked before input, so a loading model reports
            // loading even when text is present.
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
                // The query is trimmed and lowercased once. Each reading matches on its title,
                // source or any point, case-insensitively, and an empty query keeps every reading.
                val q = state.query.trim().lowercase()
                val filtered = state.readings.filter { r ->
                    q.isEmpty() ||
                        r.title.lowercase().contains(q) ||
                        r.source.lowercase().contains(q) ||
                        r.points.any { it.lowercase().contains(q) }
                }
                // With no query the count is the total history size; with a query it is the number
                // of matches.
                Text(
                    if (q.isEmpty()) "RIWAYAT · ${state.readings.size}" else "HASIL · ${filtered.size}",
                    style = mono(10.sp, 600, letterSpacing = 1.6.sp),
                    modifier = Modifier.padding(start = 6.dp, top = 4.dp),
                )
                // Search only shows once the history is long enough to need it.
                if (state.readings.size >= 6) {
                    // Below six readings the bar is hidden, but the filter still uses whatever
                    // query is already in state.
                    SearchBar(state.query, "Cari di riwayat…", model::setQuery)
                }
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    // Tapping a card opens it by id. Delete only records the reading so the dialog
                    // can ask first.
                    filtered.forEach { r ->
                        ReadingCard(r, { model.open(r.id) }, { confirmDelete = r })
                    }
                }
            }
            // Leaves a gap after the last card so it does not sit flush against the scroll edge.
            Spacer(Modifier.size(8.dp))
        }
    }

    // Drawn outside the scrolling column so the dialog does not scroll with the list. The pending
    // reading is cleared before model.delete, so the dialog closes even if the delete changes the
    // list.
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

/** Kartu catatan di rak: sampul (huruf domain), judul, jumlah poin, ketukan = buka. */
@Composable
private fun ReadingCard(reading: Reading, onOpen: () -> Unit, onDelete: () -> Unit) {
    // Captured for the menu actions, which start activities.
    val context = LocalContext.current
    var menuOpen by remember { mutableStateOf(false) }
    // An empty host means the reading came from pasted text. That drives both the badge and the
    // "teks" label in the meta line.
    val host = host(reading.source)
    Row(
        modifier = Modifier.fillMaxWidth().hud(RoundedCornerShape(20.dp), Orbit.hull.copy(alpha = 0.88f))
            .combinedClickable(
                role = Role.Button,
                onLongClickLabel = "Menu",
                onLongClick = { menuOpen = true },
                onClickLabel = "Buka ${reading.title}",
                onClick = onOpen,
            )
            .padding(start = 12.dp, top = 12.dp, end = 4.dp, bottom = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Box(
            modifier = Modifier.size(42.dp).hud(
                RoundedCornerShape(13.dp),
                Tint.copy(alpha = 0.14f),
                Tint.copy(alpha = 0.45f),
            ),
            contentAlignment = Alignment.Center,
        ) {
            // The badge shows the host's first letter in uppercase, for example "example.com"
            // gives "E", and falls back to the book icon when there is no host.
            if (host.isEmpty()) {
                Icon(Icons.Rounded.AutoStories, null, Modifier.size(20.dp), tint = Tint)
            } else {
                Text(host.take(1).uppercase(), style = text(18.sp, 800, Tint))
            }
        }
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            Text(reading.title, style = text(15.sp, weight = 700), maxLines = 2, overflow = TextOverflow.Ellipsis)
            // listOfNotNull drops the question count when there are no questions. The result reads
            // like "example.com · date · 5 poin", with " · 2 tanya" added only when questions
            // exist.
            val meta = listOfNotNull(
                host.ifBlank { "teks" },
                DATE.format(Date(reading.createdAt)),
                "${reading.points.size} poin",
                if (reading.qa.isNotEmpty()) "${reading.qa.size} tanya" else null,
            ).joinToString(" · ")
            // Kept to one line so long hosts are ellipsized instead of pushing the card taller.
            Text(meta, style = mono(10.sp, weight = 500, color = Orbit.mist, tracking = 0.2.sp), maxLines = 1, overflow = TextOverflow.Ellipsis)
            // Pratinjau poin pertama.
            reading.points.firstOrNull()?.let {
                // Only the first point is previewed, with inline markdown applied and clipped to
                // two lines.
                Text(
                    MiniMarkdown.inline(it),
                    style = text(13.sp, alpha = 0.75f),
                    maxLines = 2, overflow = TextOverflow.Ellipsis,
                )
            }
        }
        // Kebab eksplisit: kartu sendiri bisa ditekan-lama, tapi lansir juga bisa
        // lewat tombol yang kebaca sebagai tindakan.
        Box {
            // Clickable sits before padding, so the whole 40dp circle is the touch target while
            // the icon draws in the inner 24dp.
            Icon(
                Icons.Rounded.MoreVert,
                contentDescription = "Menu",
                tint = Orbit.mist,
                modifier = Modifier.size(40.dp).clip(CircleShape)
                    .clickable(role = Role.Button) { menuOpen = true }.padding(8.dp),
            )
            // Expanded state is local to this card, so opening one card's menu does not affect the
            // others.
            DropdownMenu(
                expanded = menuOpen,
                onDismissRequest = { menuOpen = false },
                shape = RoundedCornerShape(18.dp),
                containerColor = Color(0xF2141A24),
            ) {
                readingMenuContent(context, reading, onDelete) { menuOpen = false }
            }
        }
    }
}

// Dropdown menu entries of a reading card; each entry closes the menu before acting.
@Composable
private fun ColumnScope.readingMenuContent(
    context: Context,
    reading: Reading,
    onDelete: () -> Unit,
    close: () -> Unit,
) {
    // remember keeps the same lambda across recompositions until context or reading changes; close
    // runs before sharing so the menu is gone when the chooser appears.
    MenuItem("Bagikan ringkasan", Icons.Rounded.Share, remember(context, reading) {
        {
            close()
            share(context, reading)
        }
    })
    // Closes the menu, then hands off to the card's delete callback, which in Home only opens the
    // confirm dialog.
    MenuItem("Hapus", Icons.Rounded.Delete, remember(onDelete) {
        {
            close()
            onDelete()
        }
    })
}

/**
 * Shared row layout for the card's menu entries: a label with a small white leading icon.
 */
@Composable
private fun MenuItem(label: String, icon: ImageVector, onClick: () -> Unit) {
    DropdownMenuItem(
        text = {
            Text(
                text = label,
                style = text(14.sp, 500),
            )
        },
        onClick = onClick,
        leadingIcon = {
            Icon(
                imageVector = icon,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = Color.White,
            )
        },
    )
}

private fun summaryText(reading: Reading): String = buildString {
    append(reading.title)
    append("\n\n")
    append(reading.points.joinToString("\n") { "• $it" })
    if (reading.source.isNotEmpty()) append("\n\n").append(reading.source)
}

/**
 * Sends the summary as plain text through the system chooser. FLAG_ACTIVITY_NEW_TASK allows
 * starting it from a context that may not be an Activity.
 */
private fun share(context: Context, reading: Reading) {
    val intent = Intent(Intent.ACTION_SEND)
        .setType("text/plain")
        .putExtra(Intent.EXTRA_TEXT, summaryText(reading))
    context.startActivity(Intent.createChooser(intent, null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
}

// Reading-in-progress screen: header, current step, progress bar, partial output and a cancel button.
@Composable
private fun ColumnScope.Working(state: ReaderState, model: ReaderViewModel) {
    // Back in the header and the cancel button below both call model.back(). The header's Boolean
    // result is ignored here, and its actions slot is empty.
    Header("Sedang membaca\u2026", "AI berjalan di HP; internet hanya untuk mengambil link", { model.back() }) {}
    Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(14.dp)) {
        Column(
            Modifier.fillMaxWidth().hud(
                RoundedCornerShape(22.dp),
                Orbit.hullElevated.copy(alpha = 0.9f),
                Orbit.lime.copy(alpha = 0.35f),
            ).padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(14.dp)) {
                // The orb animates in its listening mode to signal ongoing work next to the status
                // text.
                Orb(size = 52.dp, listening = true)
                Text(state.status, Modifier.weight(1f), style = text(16.sp, 600))
            }
            // A negative progress means the total is unknown, so an indeterminate bar is shown.
            if (state.progress >= 0f) {
                // Progress is clamped to 0..1, so overshoot from the producer cannot break the
                // bar.
                LinearProgressIndicator(
                    progress = { state.progress.coerceIn(0f, 1f) },
                    modifier = Modifier.fillMaxWidth().height(6.dp).clip(CircleShape),
                    color = Orbit.ice,
                    trackColor = Color.White.copy(alpha = 0.2f),
                )
            } else {
                // The indeterminate form is used when progress is negative.
                LinearProgressIndicator(
                    modifier = Modifier.fillMaxWidth().height(6.dp).clip(CircleShape),
                    color = Orbit.ice,
                    trackColor = Color.White.copy(alpha = 0.2f),
                )
            }
            // Blank partial output shows nothing, so whitespace-only output does not leave an
            // empty line.
            if (state.partial.isNotBlank()) {
                // Only the last 500 characters of the partial output are shown.
                Text(MiniMarkdown.inline(state.partial.takeLast(500)), style = text(13.sp, alpha = 0.7f))
            }
        }
        // Note that long articles are processed in parts, so the wait may be long.
        Text(
            "Boleh tunggu di sini; artikel panjang dibaca per bagian.",
            Modifier.padding(horizontal = 6.dp),
            style = text(13.sp, alpha = 0.6f),
        )
    }
    // Cancelling uses the same model.back as the system back gesture and the header arrow.
    RunButton(
        enabled = true,
        working = true,
        label = "Batalkan",
        icon = Icons.Rounded.Close,
        onClick = model::back,
    )
}

@Composable
private fun ColumnScope.Result(state: ReaderState, reading: Reading, model: ReaderViewModel) {
  val context = LocalContext.current
  val keys = LocalSoftwareKeyboardController.current
  // Keyed on reading.id, so the source text collapses again whenever a different reading is
  // opened.
  var sourceExpanded by remember(reading.id) { mutableStateOf(false) }
  val scroll = rememberScrollState()
  // A non-empty asked question marks an answer as in progress. This blocks resummarizing, hides
  // the suggestions and drives the pending bubble.
  val busyAnswer = state.asked.isNotEmpty()
  // The eyebrow shows the source host, or "Teks" for pasted input, followed by the creation date.
  Header(
    title = reading.title,
    eyebrow = listOf(host(reading.source).ifBlank { "Teks" }, DATE.format(Date(reading.createdAt)))
      .joinToString(" · "),
    onBack = { model.back() },
    actions = { HeaderActions(state, model) })
  Column(
    Modifier.weight(1f).verticalScroll(scroll),
    verticalArrangement = Arrangement.spacedBy(14.dp),
    horizontalAlignment = Alignment.Start) {
    // ---- Voice note ----------------------------------------------------------
    if (state.message.isNotEmpty()) Text(state.message, Modifier.padding(horizontal = 6.dp), style = text(13.sp, color = Warn))
    // ---- Summary bullets ---------------------------------------------------
    Column(
      Modifier.fillMaxWidth().hud(
        RoundedCornerShape(22.dp), Orbit.hullElevated.copy(alpha = .9f), Tint.copy(alpha = .35f))
        .padding(18.dp),
      verticalArrangement = Arrangement.spacedBy(12.dp),
      horizontalAlignment = Alignment.Start) {
      // The heading counts the points actually stored on the reading.
      Text(
        "RINGKASAN · ${reading.points.size} POIN",
        style = mono(11.sp, 600, Tint, 1.8.sp))
      // Wrapping the bullets lets the user select and copy individual points.
      SelectionContainer {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.Start) {
          reading.points.forEachIndexed { index, point ->
            val mark = (index + 1).toString()
            Row(
              horizontalArrangement = Arrangement.spacedBy(12.dp),
              verticalAlignment = Alignment.Top) {
              Text(mark, Modifier.padding(top = 1.dp),
                style = mono(13.sp, 700, Tint, 0.sp))
              Text(
                MiniMarkdown.inline(point),
                Modifier.weight(1f),
                style = text(15.sp).copy(lineHeight = 22.sp))
            }
          }
        }
      }
      // Shown when the input was cut before summarizing, so the user knows later parts were not
      // covered.
      if (reading.truncated) {
        Text("Teks sangat panjang; yang diringkas ±40.000 karakter pertama.", style = text(12.sp, alpha = .6f))
      }
      // ---- Quick actions -----------------------------------------------------
      Row(
        Modifier.horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top) {
        // Copy and share both go through summaryText, so their output is identical.
        SmallAction(Icons.Rounded.ContentCopy, "Salin", onClick = { copySummary(context, reading) })
        SmallAction(Icons.Rounded.Share, "Bagikan", onClick = { share(context, reading) })
        // The open action appears only when the reading has a source to open.
        if (reading.source.isNotEmpty()) {
          SmallAction(
            Icons.Rounded.OpenInNew, "Sumber",
            onClick = { openSource(context, reading) })
        }
      }
      // ---- Length of the summary --------------------------------------------
      Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically) {
        Text(
          "Ringkas ulang",
          style = text(13.sp, 600, alpha = .75f))
        // Selection compares point counts, not a stored length. A 5-point summary highlights the
        // length whose points is 5, and a count matching no length selects nothing. Tapping the
        // current count, or any length while an answer is pending, does nothing.
        SummaryLength.entries.forEach { length ->
          Choice(
            label = length.label,
            selected = length.points == reading.points.size,
            onClick = {
              if (length.points != reading.points.size && !busyAnswer) {
                model.resummarize(length)
              }
            })
        }
      }
    }
    // ---- Terms -------------------------------------------------------------
    if (reading.terms.isNotEmpty()) {
      // Terms appear only when the summary produced some.
      GlassBox(Modifier.fillMaxWidth(), radius = 22.dp) {
        Column(
          Modifier.padding(18.dp),
          verticalArrangement = Arrangement.spacedBy(10.dp),
          horizontalAlignment = Alignment.Start) {
          Text(
            "ISTILAH PENTING",
            style = mono(11.sp, 600, Orbit.ice, 1.8.sp))
          // Each entry is destructured into a term and its meaning, and both are rendered with
          // inline markdown.
          reading.terms.forEach { (term, meaning) ->
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
              Text(
                MiniMarkdown.inline(term),
                style = text(14.sp, 700))
              Text(MiniMarkdown.inline(meaning), style = text(14.sp, alpha = .85f))
            }
          }
        }
      }
    }
    // ---- Conversation ------------------------------------------------------
    if (reading.qa.isNotEmpty() || busyAnswer) {
      // Shown when there is past Q&A or an answer in progress; the count covers finished pairs
      // only.
      Text(
        "TANYA JAWAB · ${reading.qa.size}",
        Modifier.padding(start = 6.dp, top = 2.dp),
        style = mono(10.sp, 600, stretch = 1.6.sp))
      Column(verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.Start) {
        reading.qa.forEach { QABubble(it.question, it.answer) }
        // The pending question shows the streamed answer so far, and the thinking dots until the
        // first answer text arrives.
        if (busyAnswer) QABubble(state.asked, state.answer, state.answer.isEmpty())
      }
    }
    // Errors appear below the conversation, near the question input that usually causes them.
    if (state.error.isNotEmpty()) Text(state.error, Modifier.padding(horizontal = 6.dp), style = text(13.sp, color = Warn))
    // ---- The original text (collapsed; it can be very long) ----------------
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
      // The toggle label switches between hiding and showing, and shows the source length when
      // collapsed.
      Row(
        Modifier
          .clip(CircleShape)
          .clickable(role = Role.Button) { sourceExpanded = !sourceExpanded }
          .padding(horizontal = 8.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically) {
        Text(
          if (sourceExpanded) "Sembunyikan teks asli" else "Lihat teks asli · ${reading.text.length} karakter",
          style = text(13.sp, 600, Orbit.ice))
        Icon(
          if (sourceExpanded) Icons.Rounded.ExpandLess else Icons.Rounded.ExpandMore,
          null, Modifier.size(18.dp), tint = Orbit.ice)
      }
      // The body is composed only while expanded, so a long source text costs nothing while
      // hidden.
      AnimatedVisibility(visible = sourceExpanded) {
        GlassBox(Modifier.fillMaxWidth().padding(top = 6.dp), 18.dp, false) {
          SelectionContainer {
            // Displays at most 6,000 characters. A 10,000-character source shows its first 6,000
            // followed by a blank line and "…".
            Text(
              reading.text.take(6_000) + if (reading.text.length > 6_000) "\n\n…" else "",
              Modifier.padding(14.dp),
              style = text(13.sp, alpha = .85f))
          }
        }
      }
    }
    // Small gap so the last block does not touch the question input below the scroll area.
    Spacer(Modifier.size(4.dp))
  }
  // ---- Question input ----------------------------------------------------
  Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
    // Suggestions appear only before any question has been asked or is pending.
    if (reading.qa.isEmpty() && !busyAnswer) {
      Row(
        Modifier.horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top) {
        SUGGESTED.forEach { question ->
          GlassChip(question, onClick = {
            keys?.hide()
            model.ask(question)
          })
        }
      }
    }
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
      Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
        // The placeholder changes while an answer is being produced. Done on the keyboard and the
        // send button both call ask() with no argument.
        LabTextField(
          state.question, model::setQuestion, if (busyAnswer) "ARKA sedang menjawab…" else "Tanya tentang teks ini…",
          onDone = { keys?.hide(); model.ask() })
      }
      // Hides the keyboard before asking, the same as the keyboard's done action.
      GlassIconButton(Icons.AutoMirrored.Rounded.Send, "Tanya", onClick = { keys?.hide(); model.ask() })
    }
  }
  // When an answer starts arriving, or when one completes, bring the conversation into view.
  LaunchedEffect(state.asked, reading.qa.size) {
    // Re-runs when the pending question or the answered count changes, and scrolls to the bottom
    // so the newest bubble is visible.
    if (state.asked.isNotEmpty() || reading.qa.isNotEmpty()) scroll.animateScrollTo(scroll.maxValue)
  }
}

// Toggles reading the result aloud.
@Composable
private fun SpeakButton(state: ReaderState, model: ReaderViewModel) {
    // The icon and label flip with state.speaking, and one call to toggleSpeak handles both start
    // and stop.
    GlassIconButton(
        if (state.speaking) Icons.Rounded.Stop else Icons.AutoMirrored.Rounded.VolumeUp,
        if (state.speaking) "Hentikan" else "Bacakan",
        model::toggleSpeak
    )
}

/** The result header's buttons: read the summary aloud. */
@Composable
private fun HeaderActions(state: ReaderState, model: ReaderViewModel) = SpeakButton(state, model)

private fun copySummary(
    context: Context,
    reading: Reading
) {
    // Uses the same formatted text as share, so copying matches the shared text.
    context.copyText(summaryText(reading))
}

private fun openSource(context: Context, reading: Reading) {
    // Failures (e.g. no app to open the link) are ignored.
    runCatching {
        // The source string is parsed as a URI and opened with the new-task flag because the
        // context may not be an Activity.
        context.startActivity(
            Intent(Intent.ACTION_VIEW, Uri.parse(reading.source))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    }
}

@Composable
private fun QABubble(q: String, a: String, thinking: Boolean = false) {
    // The small bottom-end corner gives the right-aligned question bubble a tail on the lower
    // right.
    val me = RoundedCornerShape(16.dp, 16.dp, 4.dp, 16.dp)
    // The answer bubble mirrors the question bubble, with its small corner at the bottom start.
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
            // thinking replaces the answer with the searching dots; otherwise the answer is
            // rendered as markdown inside a selectable area.
            if (thinking) ThinkingDots("Mencari di teks…")
            else SelectionContainer {
                MarkdownText(a, text(14.sp).copy(lineHeight = 21.sp))
            }
        }
    }
}
