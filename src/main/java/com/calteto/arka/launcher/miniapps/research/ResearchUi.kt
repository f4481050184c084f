/*
 * Renders the research mini-app in Compose, driven by the `ResearchViewModel` state.
 * `ResearchScreen` collects that state and shows `Home` when no research is open and `Result` when
 * one is. `Home` holds the input, the depth choice, example queries and saved history. While a run
 * is active it also shows `LiveBrowser`, which hosts the view model's shared WebView. `Result`
 * takes median, range and outliers from the numeric values of `research.counted` through
 * `ResearchText.stats`. That one result feeds the tiles, the dot plot, each source row's outlier
 * tag and the copied report. User actions go straight to the model (`setInput`, `setDeep`,
 * `start`, `open`, `close`, `ask`, `stop`), except deletion, which first waits in local state for
 * a confirmation dialog.
 */
package com.calteto.arka.launcher.miniapps.research

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.Send
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.ContentCopy
import androidx.compose.material.icons.rounded.DeleteOutline
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material.icons.rounded.Stop
import androidx.compose.material.icons.rounded.TravelExplore
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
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
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.calteto.arka.launcher.miniapps.Choice
import com.calteto.arka.launcher.miniapps.ConfirmDialog
import com.calteto.arka.launcher.miniapps.Header
import com.calteto.arka.launcher.miniapps.LabTextField
import com.calteto.arka.launcher.miniapps.MarkdownText
import com.calteto.arka.launcher.miniapps.ModelPhase
import com.calteto.arka.launcher.miniapps.RunButton
import com.calteto.arka.launcher.miniapps.SmallAction
import com.calteto.arka.launcher.miniapps.ThinkingDots
import com.calteto.arka.launcher.miniapps.copyText
import com.calteto.arka.launcher.ui.GlassIconButton
import com.calteto.arka.launcher.ui.Orbit
import com.calteto.arka.launcher.ui.hud
import com.calteto.arka.launcher.ui.mono
import com.calteto.arka.launcher.ui.text
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The green accent for section labels, borders and highlights; `Warn` below marks captcha prompts,
 * outliers, weak evidence, failed sources and the error text.
 */
private val Tint = Color(0xFF8CF5C8)
private val Warn = Color(0xFFFFC46B)
/**
 * Shown as tap-to-fill pills only while the input is empty; tapping one only sets the input and
 * does not start a run.
 */
private val EXAMPLES = listOf(
    "Harga beras premium per kg sekarang",
    "Syarat membuat paspor baru 2026",
    "Perbedaan BPJS kelas 1, 2, dan 3",
)

/**
 * The start form plus the saved-research list, shown by `ResearchScreen` only while no research is
 * open. `onStart` comes from `ResearchScreen`, which hides the keyboard and then calls
 * `model.start()`. `onDelete` only records the research that needs confirming and does not delete
 * it.
 */
@Composable
private fun Home(
    state: ResearchState,
    model: ResearchViewModel,
    onDelete: (Research) -> Unit,
    onStart: () -> Unit,
) {
    // The start button needs the model to be `READY` and at least 3 characters after trimming. For
    // example, " ab " trims to "ab" (length 2), so the button stays disabled.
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
            // The two choices read the single `deep` flag, so exactly one is always selected;
            // tapping either only sets that flag on the model.
            Choice("Cepat · 4 sumber", selected = !state.deep) { model.setDeep(false) }
            Choice("Mendalam · 7 sumber", selected = state.deep) { model.setDeep(true) }
        }

        // This button is always drawn in its idle form here; progress is shown by `Result` and
        // `LiveBrowser` instead.
        RunButton(
            running = false,
            enabled = ready && state.input.trim().length >= 3,
            label = "Mulai riset",
            icon = Icons.Rounded.TravelExplore,
            onClick = onStart,
        )

        // `isEmpty` rather than `isBlank`, so typing even a single space hides the example pills.
        if (state.input.isEmpty()) {
            Row(
                modifier = Modifier.horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                EXAMPLES.forEach { q ->
                    Pill(label = q, accent = Tint) { model.setInput(q) }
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
            Icon(Icons.Rounded.Lock, null, tint = Tint, modifier = Modifier.size(18.dp))
            Text(
                "Kata kunci pencarian dikirim ke Google (atau Bing) dan halaman sumber " +
                    "dibuka seperti browser biasa. Membaca, mencatat, menghitung, dan " +
                    "meringkas dilakukan Gemma di HP. Kalau Google meminta verifikasi, " +
                    "kamu yang menyelesaikannya.",
                style = text(12.sp, alpha = 0.7f),
            )
        }

        // Tapping a history row opens it through `model.open`. The trash box has its own
        // `clickable`, which handles taps inside it, so those taps reach `onDelete` instead of
        // opening the row.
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
                        // Counts sources in the `USEFUL` state. For example, 3 useful out of 7
                        // gives "… · 3/7 sumber berguna", with " · mendalam" appended only for
                        // deep research.
                        val useful = r.sources.count { it.state == SrcState.USEFUL }
                        Text(
                            "${date(r.createdAt)} · $useful/${r.sources.size} sumber berguna" +
                                if (r.deep) " · mendalam" else "",
                            style = text(12.sp, alpha = 0.6f),
                        )
                    }
                    // The 40dp box gives the 20dp delete icon a larger touch target.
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

/**
 * Builds the plain-text summary with `report` and passes it to `copyText`.
 */
private fun copyReport(context: Context, research: Research) {
    copyText(context, report(research))
}

/**
 * Draws one `SourceRow` per source in the research's own order. The outlier flag is true only when
 * three things hold: stats exist, the source is found in `scored`, and its index there is in
 * `stats.outliers`. For example, with `scored` = [A, B, C] and outliers = {2}, only C is flagged.
 * A source absent from `scored` gets -1, becomes null and ends up false. `indexOf` uses equality,
 * so of two equal sources only the first index is found.
 */
@Composable
private fun ResultSources(research: Research, context: Context, stats: Stats?, scored: List<Source>) {
    for (source in research.sources) {
        // Outlier indices refer to positions in [scored], not in research.sources.
        val outlier = stats?.outliers?.let { outliers ->
            scored.indexOf(source).takeIf { it >= 0 }?.let { it in outliers }
        } == true
        SourceRow(source, research, context, outlier)
    }
}

/**
 * A titled section container; the label is drawn in `Tint` above whatever content the caller
 * supplies.
 */
@Composable
private fun Card(label: String, content: @Composable () -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .hud(shape = RoundedCornerShape(18.dp), fill = Orbit.hull.copy(alpha = 0.88f))
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text(label, style = mono(10.sp, 600, Tint, 1.6.sp))
        content()
    }
}

/**
 * A metric tile whose value and subline are cut to one line with an ellipsis. `color` colours only
 * the value; `Result` passes `Warn` or lime for the confidence tile.
 */
@Composable
private fun Tile(
    label: String,
    value: String,
    sub: String,
    modifier: Modifier,
    color: Color = Orbit.bone,
) {
    Column(
        modifier = modifier
            .hud(shape = RoundedCornerShape(16.dp), fill = Orbit.hullElevated.copy(alpha = 0.9f))
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        Text(label, style = mono(9.sp, 600, Orbit.mist, 1.4.sp))
        Text(value, style = text(19.sp, 700, color), maxLines = 1, overflow = TextOverflow.Ellipsis)
        Text(sub, style = text(11.sp, alpha = 0.55f), maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

/**
 * Draws each counted value as a dot on a horizontal track spanning `stats.min` to `stats.max`,
 * with a vertical median marker. A dot is coloured by its position `i` in `counted`, which is
 * checked against `stats.outliers`. `Result` calls this only when stats exist and at least two
 * sources are counted.
 */
@Composable
private fun DotPlot(counted: List<Source>, stats: Stats, r: Research) {
  val values = counted.map { it.value!! }
  val min = stats.min
  val max = stats.max
  Column(
    modifier = Modifier
      .fillMaxWidth()
      .hud(RoundedCornerShape(16.dp), Orbit.hullElevated.copy(alpha = 0.9f))
      .padding(12.dp),
    verticalArrangement = Arrangement.spacedBy(6.dp),
  ) {
    Text("SEBARAN NILAI", style = mono(9.sp, 600, Orbit.mist, 1.4.sp))
    Canvas(modifier = Modifier.fillMaxWidth().height(34.dp)) {
      val pad = 10.dp.toPx()
      val w = size.width - pad * 2
      val y = size.height / 2f
      // Maps a value onto the horizontal track between min and max.
      fun x(v: Double): Float {
        // Worked example: with min 10, max 20 and v 15, t = 0.5, so the dot lands at pad + 0.5·w.
        // When every value is equal, max == min, so all dots and the median sit at the centre
        // instead of dividing by zero.
        val t = if (max > min) ((v - min) / (max - min)).toFloat() else 0.5f
        return pad + t * w
      }
      // The track is drawn first, then the median line (inset 2px top and bottom), then the dots,
      // so the dots paint on top of both.
      drawLine(Orbit.wire, Offset(pad, y), Offset(pad + w, y), strokeWidth = 2.dp.toPx())
      drawLine(
        Orbit.lime,
        Offset(x(stats.median), 2f),
        Offset(x(stats.median), size.height - 2f),
        strokeWidth = 2.dp.toPx(),
      )
      values.forEachIndexed { i, v ->
        drawCircle(
          color = if (i in stats.outliers) Warn else Orbit.ice,
          radius = 5.dp.toPx(),
          center = Offset(x(v), y),
          alpha = 0.85f,
        )
      }
    }
    // The min label goes left, the median in the middle and the max right. The two side texts
    // share weight 1 each, so the median label sits between two equal halves.
    Row(verticalAlignment = Alignment.Top) {
      Text(
        ResearchText.format(min, r.rupiah, r.unit),
        modifier = Modifier.weight(1f),
        style = mono(10.sp, 500, Orbit.mist),
      )
      Text(
        "median " + ResearchText.format(stats.median, r.rupiah, r.unit),
        style = mono(10.sp, 600, Orbit.lime),
      )
      Text(
        ResearchText.format(max, r.rupiah, r.unit),
        modifier = Modifier.weight(1f),
        style = mono(10.sp, 500, Orbit.mist),
        textAlign = TextAlign.End,
      )
    }
  }
}

/**
 * A chip citing a source by its number `n`, not by its list position; if no source has that
 * number, nothing is drawn. Supporting references get a check mark and lime, opposing ones a cross
 * and `Warn`, for example "✓ [3] " followed by the source's domain.
 */
@Composable
private fun Ref(r: Research, index: Int, supports: Boolean, context: Context) {
  val src = r.sources.firstOrNull { it.n == index } ?: return
  val color = if (supports) Orbit.lime else Warn
  Text(
    text = (if (supports) "✓ " else "✕ ") + "[$index] ${src.domain}",
    modifier = Modifier
      .hud(CircleShape, color.copy(alpha = 0.1f), color.copy(alpha = 0.4f))
      .clickable(role = Role.Button) {
        // FLAG_ACTIVITY_NEW_TASK lets this start from a context that is not an Activity. With no
        // app for the link, startActivity throws and nothing opens.
        runCatching {
          context.startActivity(
            Intent(Intent.ACTION_VIEW, Uri.parse(src.url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
          )
        }
      }
      .padding(horizontal = 8.dp, vertical = 4.dp),
    style = mono(10.sp, 600, color),
  )
}

// A question bubble on the right and the answer card below it; the stop action shows only when a handler is given.
@Composable
private fun Exchange(
    question: String,
    answer: String,
    isStreaming: Boolean = false,
    onStop: (() -> Unit)? = null,
) {
    // Inner corners run topStart, topEnd, bottomEnd, bottomStart. The question's small 4dp corner
    // is at bottom-end and the answer's at bottom-start, so each bubble points toward its own
    // side.
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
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
            // While streaming, the dots replace the answer entirely. `Result` passes
            // `answer.isEmpty()` here, so the dots show only until the first answer text arrives;
            // after that, the partial answer renders as markdown.
            if (isStreaming) {
                ThinkingDots("Membaca sumber…")
            } else {
                SelectionContainer {
                    MarkdownText(
                        answer,
                        text(14.sp).copy(lineHeight = 21.sp),
                    )
                }
            }
            onStop?.let { SmallAction(Icons.Rounded.Stop, "Hentikan", it) }
        }
    }
}

/**
 * The caller's `modifier` is applied before the border and click handling, so a caller's
 * `fillMaxWidth` (as in the suggestion list) widens the whole pill.
 */
@Composable
private fun Pill(
    label: String,
    accent: Color,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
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

/**
 * Opens a link only when `ResearchText.isPublicUrl` accepts it, otherwise it returns silently.
 * `runCatching` absorbs failures such as no app being able to handle the intent.
 */
private fun openUrl(context: Context, url: String) {
    if (!ResearchText.isPublicUrl(url)) return
    runCatching {
        context.startActivity(
            Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
    }
}

/**
 * Layout of the copied report: question, blank line, summary, an optional statistics line, blank
 * line, then one "[n] url" line per useful source. The final `trim` drops the trailing newline
 * after the last source and any surrounding whitespace.
 */
private fun report(r: Research): String = buildString {
    append(r.question).append("\n\n")
    append(r.summary).append('\n')
    // The statistics line appears only when `ResearchText.stats` returns a result for the counted
    // values. It reads as "Median X · rentang A–B (N sumber)", using the same formatting as the
    // tiles.
    ResearchText.stats(r.counted.mapNotNull { it.value })?.let { s ->
        append(
            "\nMedian ${ResearchText.format(s.median, r.rupiah, r.unit)} · rentang " +
                "${ResearchText.format(s.min, r.rupiah, r.unit)}–" +
                "${ResearchText.format(s.max, r.rupiah, r.unit)} (${s.count} sumber)",
        ).append('\n')
    }
    append('\n')
    // Only `USEFUL` sources are listed, each keeping its own `n`. If source 2 failed, for example,
    // the list shows [1] then [3].
    r.sources.filter { it.state == SrcState.USEFUL }
        .forEach { append("[${it.n}] ${it.url}").append('\n') }
}.trim()

private fun State<ResearchState>.screen(): ResearchState = value

private fun MutableState<Research?>.setShownResearch(value: Research?) {
    this.value = value
}

private fun State<String>.liveBrowserText(): String = value

// Maps a value onto the plot's x axis; an empty range puts it in the middle.
private fun dotPlotX(
    leftPx: Float,
    max: Double,
    min: Double,
    innerPx: Float,
    value: Double,
): Float = leftPx + if (max > min) ((value - min) / (max - min) * innerPx).toFloat() else innerPx / 2

@Composable
fun ResearchScreen(onBack: () -> Unit, model: ResearchViewModel = viewModel()) {
    // Collected with lifecycle awareness, so state collection pauses while the screen is not at
    // least started.
    val state by model.state.collectAsStateWithLifecycle()
    val context = LocalContext.current
    val keyboard = LocalSoftwareKeyboardController.current
    // Holds the research that is awaiting delete confirmation; a non-null value shows the dialog
    // at the bottom of this function. It is cleared on dismiss or after the delete.
    var confirmDeleteResearch by remember { mutableStateOf<Research?>(null) }
    val current = state.current
    // The back action is keyed on `current`, so it is rebuilt when a research opens or closes.
    // With a research open, back calls `model.close()`, which returns to `Home`; only from `Home`
    // does it leave through `onBack`. `BackHandler` routes the system back gesture through the
    // same lambda as the header arrow.
    val back = remember(current, model, onBack) {
        {
            if (current != null) {
                model.close()
            } else {
                onBack()
            }
        }
    }
    BackHandler(onBack = back)

    Column(
        Modifier
            .fillMaxSize()
            .statusBarsPadding()
            .navigationBarsPadding()
            .imePadding()
            .padding(horizontal = 16.dp)
            .padding(top = 12.dp, bottom = 12.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Header(
            "Riset",
            when (state.phase) {
                ModelPhase.READY -> "Web + ${state.modelLabel}"
                ModelPhase.LOADING -> "Menyiapkan model…"
                ModelPhase.NO_MODEL -> "Model belum diunduh"
            },
            back,
            {
                // The "new research" button appears only while a research is open and nothing is
                // running; it simply closes the current research and so returns to `Home`.
                if (current != null && !state.running) {
                    val onNew = remember(model) { model::close }
                    GlassIconButton(Icons.Rounded.Add, "Riset baru", onNew)
                }
            },
        )

        // Placed outside the scrolling column, so the live browser stays on screen while the
        // results below it scroll.
        if (state.running) LiveBrowser(model, state)

        val scroll = rememberScrollState()
        // Keep the newest follow-up in view once the answer has settled.
        LaunchedEffect(current?.followUps?.size, state.answer.length) {
            // The effect reruns when a follow-up is saved or the streamed answer grows. It scrolls
            // only after the run stops, and only when an ask is pending or follow-ups exist.
            if (current != null && !state.running &&
                (state.asking.isNotEmpty() || current.followUps.isNotEmpty())
            ) scroll.animateScrollTo(scroll.maxValue)
        }

        Column(
            Modifier.weight(1f).verticalScroll(scroll),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // With no research open the home form shows; otherwise the result view. The error text
            // below appears under either.
            if (current == null) {
                // A saved research's delete icon opens the delete confirmation.
                val onDeleteRequest = remember {
                    { r: Research -> confirmDeleteResearch = r }
                }
                val onNewResearch = remember(keyboard, model) {
                    {
                        keyboard?.hide()
                        model.start()
                    }
                }
                Home(state, model, onDeleteRequest, onNewResearch)
            } else {
                Result(context, state, current, model)
            }
            if (state.error.isNotEmpty()) {
                Text(state.error, modifier = Modifier.padding(horizontal = 6.dp), style = text(13.sp, color = Warn))
            }
            Spacer(Modifier.size(4.dp))
        }

        // The follow-up bar shows only while a research is open and no run is active. The
        // keyboard's send action and the Send button each run the same sequence: hide the
        // keyboard, then `model.ask()`. The hint switches to a reading notice while an ask is
        // pending.
        if (current != null && !state.running) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.weight(1f)) {
                    val onQuestionChange = remember(model) { model::setQuestion }
                    val label = if (state.asking.isNotEmpty()) {
                        "ARKA sedang membaca…"
                    } else {
                        "Tanya lanjut dari sumber ini…"
                    }
                    val onAsk = remember(keyboard, model) {
                        {
                            keyboard?.hide()
                            model.ask()
                        }
                    }
                    LabTextField(
                        state.question,
                        onQuestionChange,
                        label,
                        onSend = onAsk,
                    )
                }
                val onSend = remember(keyboard, model) {
                    {
                        keyboard?.hide()
                        model.ask()
                    }
                }
                GlassIconButton(Icons.AutoMirrored.Rounded.Send, "Tanya", onSend)
            }
        }
    }

    // The dialog is drawn after the main column, so it overlays the screen. Confirming deletes the
    // research and then clears the pending state; dismissing only clears it.
    confirmDeleteResearch?.let { r ->
        val deleteResearch = remember(model, r) {
            {
                model.delete(r)
                confirmDeleteResearch = null
            }
        }
        ConfirmDialog(
            "Hapus riset ini?",
            "\"${r.question}\" beserta catatan dan teks sumbernya dihapus dari HP.",
            "Hapus",
            onDismiss = { confirmDeleteResearch = null },
            onConfirm = deleteResearch,
        )
    }
}

@Composable
private fun LiveBrowser(model: ResearchViewModel, s: ResearchState) {
    val url by model.browser.url.collectAsStateWithLifecycle()
    Column(
        Modifier.fillMaxWidth()
            .hud(
                RoundedCornerShape(18.dp), Orbit.hull.copy(0.9f),
                (if (s.captcha) Warn else Tint).copy(0.5f),
            )
            .padding(8.dp)
            .animateContentSize(),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Row(
            Modifier.padding(horizontal = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Box(
                Modifier.size(7.dp).clip(CircleShape)
                    .background(if (s.captcha) Warn else Orbit.lime),
            )
            // Only the domain of the current URL is shown, with "…" when `ResearchText.domain`
            // returns an empty string, for example before any page has loaded.
            Text(
                ResearchText.domain(url).ifEmpty { "…" },
                Modifier.weight(1f), maxLines = 1, overflow = TextOverflow.Ellipsis,
                style = mono(11.sp, 500, Orbit.bone),
            )
            Box(
                Modifier.clip(CircleShape)
                    .clickable(role = Role.Button, onClick = model::stop)
                    .padding(horizontal = 10.dp, vertical = 4.dp),
            ) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    Icon(Icons.Rounded.Stop, null, Modifier.size(16.dp), tint = Orbit.ice)
                    Text("Hentikan", style = text(12.sp, 600, Orbit.ice))
                }
            }
        }
        if (s.captcha) {
            Text(
                "Google meminta verifikasi. Selesaikan di bawah; ARKA lanjut sendiri setelahnya.",
                Modifier.padding(horizontal = 4.dp),
                style = text(12.sp, 600, Warn),
            )
        }
        // The WebView is shared, so detach it from any previous parent before reuse.
        AndroidView(
            factory = { model.browser.view.also { (it.parent as? android.view.ViewGroup)?.removeView(it) } },
            modifier = Modifier.fillMaxWidth().height(if (s.captcha) 460.dp else 190.dp).clip(RoundedCornerShape(12.dp)),
        )
    }
}

// Result screen: header, statistics, summary, evidence, suggestions, sources, follow-ups and the running log.
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun Result(context: Context, state: ResearchState, research: Research, model: ResearchViewModel) {
    // Stats are recomputed on each recomposition from the non-null values of `counted`. When
    // `ResearchText.stats` returns null, the whole metrics block (tiles and dot plot) is skipped.
    val counted = research.counted
    val stats = ResearchText.stats(counted.mapNotNull { it.value })
    Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
        Column(
            Modifier
                .fillMaxWidth()
                .hud(RoundedCornerShape(18.dp), Tint.copy(alpha = 0.1f), Tint.copy(alpha = 0.4f))
                .padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            Text(research.question, style = text(16.sp, 700))
            Text(
                buildList {
                    if (research.keywords.isNotEmpty()) add(research.keywords.joinToString(" · "))
                    if (research.engine.isNotEmpty()) add(research.engine)
                    add(if (research.deep) "mendalam" else "cepat")
                    if (research.stopped) add("dihentikan")
                }.joinToString("  ·  ").uppercase(Locale.ROOT),
                style = mono(10.sp, 500, Tint, 0.8.sp),
            )
        }

        if (state.running) {
            // Shows the current step next to the dots, falling back to "Mulai…" before the first
            // step text arrives.
            Row(Modifier.padding(horizontal = 6.dp)) { ThinkingDots(state.step.ifEmpty { "Mulai…" }) }
        }

        if (stats != null) {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Tile(
                        "MEDIAN",
                        ResearchText.format(stats.median, research.rupiah, research.unit),
                        "${stats.count} sumber",
                        Modifier.weight(1f),
                    )
                    Tile(
                        "RENTANG",
                        ResearchText.format(stats.min, research.rupiah, research.unit),
                        "s.d. " + ResearchText.format(stats.max, research.rupiah, research.unit),
                        Modifier.weight(1f),
                    )
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The subline names the domain of the source with the smallest value, or stays
                    // empty if none is found.
                    Tile(
                        "TERENDAH",
                        ResearchText.format(stats.min, research.rupiah, research.unit),
                        counted.minByOrNull { it.value!! }?.domain ?: "",
                        Modifier.weight(1f),
                    )
                    // The confidence tile turns `Warn` only when `ResearchText.confidence` returns
                    // "Rendah"; any other value is lime. Its subline counts the outliers, or says
                    // there are none.
                    val confidence = ResearchText.confidence(counted.mapNotNull { it.value }, stats.median)
                    Tile(
                        "KEYAKINAN",
                        confidence,
                        if (stats.outliers.isNotEmpty()) "${stats.outliers.size} pencilan" else "tanpa pencilan",
                        Modifier.weight(1f),
                        if (confidence == "Rendah") Warn else Orbit.lime,
                    )
                }
                // The dot plot is drawn only with at least two counted sources.
                if (counted.size >= 2) DotPlot(counted, stats, research)
            }
        }

        // `&&` binds tighter than `||`. The card therefore shows when a summary exists, or during
        // a run once streamed text has arrived but no summary is saved yet; in that case it shows
        // the "Menulis…" placeholder. The copy action appears only once a summary exists.
        if (research.summary.isNotEmpty() || state.running && state.answer.isNotEmpty()) {
            Card("RINGKASAN") {
                if (research.summary.isNotEmpty()) {
                    SelectionContainer {
                        MarkdownText(research.summary, text(14.sp).copy(lineHeight = 21.sp))
                    }
                } else {
                    Text("Menulis…", style = text(13.sp, alpha = 0.6f))
                }
                if (research.summary.isNotEmpty()) {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        SmallAction(Icons.Rounded.ContentCopy, "Salin") { copyReport(context, research) }
                    }
                }
            }
        }

        if (research.findings.isNotEmpty()) {
            Card("PAPAN BUKTI") {
                // Each finding gets a strength badge and its claim. The tone comes from the raw
                // strength text: "Kuat" is lime, "Lemah" is `Warn`, and any other text is ice.
                // Supporting references are listed before opposing ones.
                research.findings.forEach { finding ->
                    Column(
                        Modifier
                            .fillMaxWidth()
                            .hud(RoundedCornerShape(14.dp), Orbit.hullElevated.copy(alpha = 0.9f))
                            .padding(12.dp),
                        verticalArrangement = Arrangement.spacedBy(6.dp),
                    ) {
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.Top,
                        ) {
                            val tone = when (finding.strength) {
                                "Kuat" -> Orbit.lime
                                "Lemah" -> Warn
                                else -> Orbit.ice
                            }
                            Text(
                                finding.strength.uppercase(Locale.ROOT),
                                Modifier
                                    .hud(CircleShape, tone.copy(alpha = 0.12f), tone.copy(alpha = 0.5f))
                                    .padding(8.dp, 3.dp),
                                style = mono(9.sp, 700, tone, 1.sp),
                            )
                            Text(finding.claim, Modifier.weight(1f), style = text(13.sp))
                        }
                        if (finding.support.isNotEmpty() || finding.against.isNotEmpty()) {
                            FlowRow(
                                horizontalArrangement = Arrangement.spacedBy(6.dp),
                                verticalArrangement = Arrangement.spacedBy(6.dp),
                            ) {
                                finding.support.forEach { Ref(research, it, true, context) }
                                finding.against.forEach { Ref(research, it, false, context) }
                            }
                        }
                    }
                }
            }
        }

        // Suggestions are hidden during a run; tapping one starts a fresh research with that
        // suggestion as the query.
        if (research.suggestions.isNotEmpty() && !state.running) {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("LANJUTKAN", Modifier.padding(start = 6.dp), style = mono(10.sp, 600, Tint, 1.6.sp))
                research.suggestions.forEach { suggestion ->
                    Pill(suggestion, Tint, Modifier.fillMaxWidth()) { model.start(suggestion) }
                }
            }
        }

        // `counted` is passed as `scored` because it is the list whose values `stats` was computed
        // from, which its outlier indices refer to.
        if (research.sources.isNotEmpty()) {
            val useful = research.sources.count { it.state == SrcState.USEFUL }
            Card("SUMBER · $useful/${research.sources.size} berguna") {
                ResultSources(research, context, stats, counted)
            }
        }

        // Saved follow-ups render as finished exchanges. A pending ask renders after them with a
        // stop action, wired to the same `model.stop` as the browser's stop button.
        research.followUps.forEach { up -> Exchange(up.question, up.answer) }

        if (state.asking.isNotEmpty()) {
            Exchange(state.asking, state.answer, state.answer.isEmpty(), model::stop)
        }

        // Recent progress lines, without the current step shown by the dots above.
        if (state.running && state.log.size > 1) {
            Column(Modifier.padding(horizontal = 6.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                state.log.dropLast(1).takeLast(8).forEach { line ->
                    Text(
                        "› $line",
                        style = mono(10.sp, 400, Orbit.mist),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
        }
    }
}

@Composable
private fun SourceRow(src: Source, r: Research, context: Context, pencilan: Boolean) {
    // Colour by source state: useful is lime, reading is ice, failed is `Warn`, and every other
    // state is mist. The same colour fills the number badge and tints the state label. Tapping
    // anywhere on the row goes through `openUrl`, so only URLs accepted as public open.
    val c = when (src.state) {
        SrcState.USEFUL -> Orbit.lime
        SrcState.READING -> Orbit.ice
        SrcState.FAILED -> Warn
        else -> Orbit.mist
    }
    Column(
        verticalArrangement = Arrangement.spacedBy(3.dp),
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .clickable(
                onClickLabel = "Buka ${src.domain}",
                role = Role.Button,
            ) { openUrl(context, src.url) }
            .padding(vertical = 4.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(
                src.n.toString(),
                style = mono(11.sp, 700, Orbit.onLime),
                modifier = Modifier.clip(CircleShape).background(c).padding(horizontal = 7.dp, vertical = 1.dp),
            )
            Text(src.domain, style = text(13.sp, 600), maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f, fill = false))
            Text(src.kind.uppercase(), style = mono(9.sp, 600, Tint, 1.sp))
            Spacer(Modifier.weight(1f))
            Text(src.state.label, style = mono(10.sp, 500, c))
        }
        // Title, note and quote lines each appear only when their text is not blank; the quote is
        // wrapped in curly quotes and limited to three lines.
        if (src.title.isNotBlank())
            Text(src.title, style = text(12.sp, alpha = 0.6f), maxLines = 1, overflow = TextOverflow.Ellipsis)
        if (src.note.isNotBlank())
            Text(src.note, style = text(13.sp, alpha = 0.9f))
        if (src.quote.isNotBlank()) {
            val quote = "“${src.quote}”"
            Text(
                quote,
                style = text(12.sp, alpha = 0.6f).copy(fontStyle = FontStyle.Italic),
                maxLines = 3,
                overflow = TextOverflow.Ellipsis,
            )
        }

        // angka terbaca
        val v = src.value
        // The number line appears only for numeric research and useful sources. With a value, any
        // `cond` other than "sesuai" becomes the tag, with underscores turned into spaces, and it
        // wins over the outlier tag. Without a value, "tidak_terbukti" gets its own explanation
        // and anything else reads "tanpa angka". The text is lime only for a value with `cond`
        // "sesuai" that is not an outlier.
        if (r.numeric && src.state == SrcState.USEFUL) {
            val nText = if (v != null) {
                val base = ResearchText.format(v, r.rupiah, r.unit)
                val tag = when {
                    src.cond != "sesuai" -> " · ${src.cond.replace('_', ' ')}"
                    pencilan -> " · pencilan"
                    else -> ""
                }
                base + tag
            } else {
                if (src.cond == "tidak_terbukti") "angka model tidak ada di halaman, diabaikan" else "tanpa angka"
            }
            Text(
                nText,
                style = mono(
                    11.sp, 600,
                    if (v != null && src.cond == "sesuai" && !pencilan) Orbit.lime else Orbit.mist,
                ),
            )
        }
        // The `why` text is drawn smallest and faintest, last in the row, and only when it is not
        // blank.
        if (src.why.isNotBlank())
            Text(src.why, style = text(11.sp, alpha = 0.5f))
    }
}
