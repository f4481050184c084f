/*
 * Renders assistant-made widgets (cards, tables, charts, checklists and choice lists) as
 * glass-styled Compose UI. WidgetDeck shows one widget at a time. It focuses the first item
 * whenever that item's id changes, and when there is more than one widget it adds a horizontally
 * scrolling tab strip with edge fades and a clear-all button. GlassWidget draws a shared header
 * plus a body chosen by subtype, cutting long lists to PREVIEW_ROWS until the user expands them.
 * User actions leave only through WidgetActions, which widgetActions binds to ArkaViewModel, so
 * the composables never hold the ViewModel. Chart draws pie, line or bar shapes on a Canvas, with
 * value labels above each category and axis labels below.
 */
package com.calteto.arka.launcher.ui

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.BarChart
import androidx.compose.material.icons.rounded.CheckBox
import androidx.compose.material.icons.rounded.CheckBoxOutlineBlank
import androidx.compose.material.icons.rounded.Checklist
import androidx.compose.material.icons.rounded.ClearAll
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.ExpandLess
import androidx.compose.material.icons.rounded.ExpandMore
import androidx.compose.material.icons.rounded.Info
import androidx.compose.material.icons.rounded.RadioButtonChecked
import androidx.compose.material.icons.rounded.ShowChart
import androidx.compose.material.icons.rounded.TableChart
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calteto.arka.ArkaViewModel
import com.calteto.arka.ArkaWidget
import java.util.Locale
import kotlin.math.abs
import kotlin.math.floor

/**
 * Shared by preview and MoreToggle: a list of 5 or fewer entries is shown in full with no toggle,
 * while 6 or more start cut to 5.
 */
private const val PREVIEW_ROWS = 5 // baris yang terlihat sebelum "Tampilkan semua"
/**
 * Series colors are picked with i % Series.size, so the seventh slice or legend entry reuses the
 * first color.
 */
private val Series = listOf(
    Color(0xFF7CE8FF), Color(0xFFFF8A5C), Color(0xFF6FF0B0),
    Color(0xFFB18CFF), Color(0xFFFF6B8A), Color(0xFFFFD86B),
)

/**
 * Whole values below 1e12 in magnitude get dot thousands grouping, for example 1234567.0 →
 * "1,234,567" → "1.234.567". Other values use two decimals: trimEnd('0') can only strip fraction
 * zeros because %.2f always prints a dot, then the dot becomes a comma, for example 3.5 → "3.50" →
 * "3.5" → "3,5". The decimal branch has no grouping, so 1234.5 gives "1234,5".
 */
private fun fmt(v: Double): String =
    if (v == floor(v) && abs(v) < 1e12) String.format(Locale.ROOT, "%,d", v.toLong()).replace(',', '.')
    else String.format(Locale.ROOT, "%.2f", v).trimEnd('0').trimEnd('.').replace('.', ',')

// Binding tindakan interaktif → ViewModel. Menjaga GlassWidget tak punya referensi ViewModel.
fun ArkaViewModel.widgetActions(): WidgetActions = object : WidgetActions {
    // Each member only forwards to the matching ViewModel call with the same arguments.
    override fun close(id: Long) = closeWidget(id)
    override fun clearAll() = clearWidgets()
    override fun toggle(id: Long, index: Int) = toggleChecklistItem(id, index)
    override fun pick(id: Long, option: String) = pickChoice(id, option)
}

/**
 * The when has no else, so it must stay exhaustive over ArkaWidget and adding a subtype fails
 * compilation until a branch is added here. Any chart kind other than "line", including "pie",
 * gets the bar icon.
 */
private fun iconFor(w: ArkaWidget): ImageVector = when (w) {
    is ArkaWidget.Card -> Icons.Rounded.Info
    is ArkaWidget.Table -> Icons.Rounded.TableChart
    is ArkaWidget.Chart -> if (w.kind == "line") Icons.Rounded.ShowChart else Icons.Rounded.BarChart
    is ArkaWidget.Checklist -> Icons.Rounded.Checklist
    is ArkaWidget.Choices -> Icons.Rounded.RadioButtonChecked
}

/**
 * Fallback title used by both the tab and the card header when a widget's title is blank.
 */
private fun kindLabel(w: ArkaWidget) = when (w) {
    is ArkaWidget.Card -> "Kartu"
    is ArkaWidget.Table -> "Tabel"
    is ArkaWidget.Chart -> "Grafik"
    is ArkaWidget.Checklist -> "Checklist"
    is ArkaWidget.Choices -> "Pilihan"
}

// Geladak widget: satu kartu terlihat + deck tab geser (selain kartu aktif = tab kecil).
// Tab aktif otomatis tergulir agar terlihat (bringIntoView) bila tak muat saat jumlah > 1.
@Composable
fun WidgetDeck(widgets: List<ArkaWidget>, actions: WidgetActions) {
    // With no widgets nothing is emitted at all, neither tabs nor content.
    if (widgets.isEmpty()) return
    // Starts as null, and the lookup below then falls back to the first widget.
    var selectedId by remember { mutableStateOf<Long?>(null) }
    // Widget baru yang masuk langsung jadi fokus.
    LaunchedEffect(widgets.first().id) { selectedId = widgets.first().id }
    // If the selected widget has been closed and is no longer in the list, the first widget is
    // shown instead of nothing.
    val widget = widgets.firstOrNull { it.id == selectedId } ?: widgets.first()

    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Tab yang bisa digeser, ditambah tombol tutup semua di kanan.
        if (widgets.size > 1) {
            // Tabs take the remaining width via weight(1f), so the clear-all icon keeps its place
            // at the right edge.
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                // One scroll state drives both horizontalScroll and the fade checks, so the fades
                // track the real scroll position.
                val scroll = rememberScrollState()
                // Offscreen compositing is needed so the DstIn gradients mask only this row's own
                // pixels rather than blending with whatever is drawn behind it.
                Row(Modifier.weight(1f)
                    .graphicsLayer(compositingStrategy = CompositingStrategy.Offscreen)
                    .drawWithContent {
                        drawContent()
                        // Fade length as a fraction of the row width, for example 28 px on a 280
                        // px row gives 0.1, meaning the last 10% fades out.
                        val fade = 28.dp.toPx() / size.width
                        // The right fade appears only while more tabs lie to the right.
                        if (scroll.value < scroll.maxValue) drawRect(
                            Brush.horizontalGradient(
                                0f to Color.Black,
                                (1f - fade) to Color.Black,
                                1f to Color.Transparent
                            ), blendMode = BlendMode.DstIn
                        )
                        // The left fade appears only after scrolling away from the start; in the
                        // middle both masks apply together.
                        if (scroll.value > 0) drawRect(
                            Brush.horizontalGradient(
                                0f to Color.Transparent,
                                fade to Color.Black,
                                1f to Color.Black
                            ), blendMode = BlendMode.DstIn
                        )
                    }
                    .horizontalScroll(scroll),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top
                ) {
                    // Tapping a tab only changes local selection; no action is sent out.
                    widgets.forEach { w ->
                        WidgetTab(w, selected = w.id == widget.id, onClick = { selectedId = w.id })
                    }
                }
                Spacer(Modifier.width(6.dp))
                // Shown only with two or more widgets; a single widget relies on its own close
                // button.
                Icon(
                    Icons.Rounded.ClearAll, "Tutup semua widget",
                    Modifier.size(34.dp)
                        .glass(CircleShape, blur = 0.dp)
                        .clip(CircleShape)
                        .clickable(role = Role.Button) { actions.clearAll() }
                        .padding(7.dp), tint = Color.White.copy(0.8f)
                )
            }
        }
        // contentKey by id means a new object for the same widget, such as after a checklist
        // toggle, updates in place, and only switching to another id crossfades.
        AnimatedContent(
            targetState = widget,
            transitionSpec = { fadeIn() togetherWith fadeOut() },
            label = "widget",
            contentKey = { it.id }
        ) { w -> GlassWidget(w, actions) }
    }
}

@Composable
private fun WidgetTab(widget: ArkaWidget, selected: Boolean, onClick: () -> Unit) {
    // Each tab keeps its own requester so the strip can scroll exactly that tab into view.
    val requester = remember { BringIntoViewRequester() }
    // Keyed on selected, so it fires when a tab becomes selected, including on first composition
    // and when a new first widget takes focus.
    LaunchedEffect(selected) { if (selected) requester.bringIntoView() }
    // The tinted background is added only for the selected tab, on top of the active glass
    // styling.
    Row(
        Modifier.bringIntoViewRequester(requester)
            .glass(CircleShape, active = selected, blur = 0.dp)
            .clip(CircleShape)
            .then(if (selected) Modifier.background(Color(0x33B8FF3B)) else Modifier)
            .clickable(role = Role.Tab, onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 7.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(
            iconFor(widget), null, Modifier.size(16.dp),
            tint = if (selected) Color(0xFFBFF6FF) else Color.White.copy(0.6f)
        )
        // Long titles stay on one line, capped at 140dp with an ellipsis, so a single tab cannot
        // fill the strip.
        Text(
            widget.title.ifBlank { kindLabel(widget) }, overflow = TextOverflow.Ellipsis,
            softWrap = false, maxLines = 1, modifier = Modifier.widthIn(max = 140.dp),
            style = text(12.sp, if (selected) 700 else 500, alpha = if (selected) 1f else 0.65f)
        )
    }
}

/**
 * Expand/collapse link shared by the card, table and checklist bodies; the caller owns the
 * expanded flag.
 */
@Composable
private fun MoreToggle(total: Int, showAll: Boolean, onToggle: () -> Unit) {
    // Emits nothing when every row already fits, so the link appears only when something is
    // hidden, for example total 7 gives "Tampilkan semua (7)".
    if (total <= PREVIEW_ROWS) return
    Row(
        Modifier.clip(CircleShape).clickable(role = Role.Button, onClick = onToggle)
            .padding(horizontal = 6.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            if (showAll) "Ringkas" else "Tampilkan semua ($total)",
            style = text(12.sp, 600, color = Color(0xFFBFF6FF))
        )
        Icon(
            if (showAll) Icons.Rounded.ExpandLess else Icons.Rounded.ExpandMore, null,
            Modifier.size(16.dp), tint = Color(0xFFBFF6FF)
        )
    }
}

@Composable
fun GlassWidget(w: ArkaWidget, actions: WidgetActions) {
    // expanded reset tiap widget berganti (remember keyed ke id), jadi dorongan baru selalu
    // tampil ringkas dulu, dan status "lihat semua" tak nyangkut di kartu yang sudah ditutup.
    var expanded by remember(w.id) { mutableStateOf(false) }
    // Header and body share one rounded glass container with 28dp corners.
    GlassBox(Modifier.fillMaxWidth(), corner = 28.dp) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            val gap = 8.dp
            // header
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(gap + 0.dp)) {
                Icon(iconFor(w), null, Modifier.size(18.dp), tint = Color(0xFFBFF6FF))
                // weight(1f) lets the title take the free width and pushes the close icon to the
                // right edge.
                Text(
                    w.title.ifBlank { kindLabel(w) }, style = text(15.sp, 700),
                    modifier = Modifier.weight(1f), maxLines = 1, overflow = TextOverflow.Ellipsis, softWrap = false
                )
                // Only reports the id; removing the widget and recomposing without it is up to the
                // WidgetActions implementation.
                Icon(
                    Icons.Rounded.Close, "Tutup",
                    Modifier.size(28.dp).clip(RoundedCornerShape(14.dp))
                        .clickable { actions.close(w.id) }.padding(5.dp), tint = Color.White.copy(0.75f)
                )
            }

            when (w) {
                is ArkaWidget.Card -> Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Rows are cut to the preview length unless expanded; each row is destructured
                    // into a label and a value.
                    preview(expanded, w.rows).forEach { (k, v) ->
                        Row(verticalAlignment = Alignment.Top) {
                            // Weights 0.42 and 0.58 give the label about two fifths of the row and
                            // the value the rest.
                            Text(k, style = text(13.sp, alpha = 0.75f), modifier = Modifier.weight(0.42f))
                            Text(v, style = text(14.sp, 600), modifier = Modifier.weight(0.58f))
                        }
                    }
                    MoreToggle(w.rows.size, expanded) { expanded = !expanded }
                }

                is ArkaWidget.Table -> Column(verticalArrangement = Arrangement.Top) {
                    // header ikut digeser (menumpang di Column yang sama), bukan tetap diam:
                    // kalau tabelnya lebih lebar dari layar, header maupun sel data bergerak bareng.
                    val colWidth = if (w.headers.size <= 3) 104.dp else 92.dp
                    // Header row and data rows scroll as one block, so they stay aligned while
                    // scrolled.
                    Column(
                        Modifier.horizontalScroll(rememberScrollState()),
                        verticalArrangement = Arrangement.Top
                    ) {
                        Row(
                            Modifier.clip(RoundedCornerShape(10.dp))
                                .background(Color.White.copy(0.14f)).padding(vertical = 6.dp),
                            horizontalArrangement = Arrangement.Start,
                            verticalAlignment = Alignment.Top
                        ) {
                            w.headers.forEach {
                                Text(
                                    it, style = text(12.sp, 700),
                                    modifier = Modifier.width(colWidth).padding(horizontal = 6.dp)
                                )
                            }
                        }
                        // Only rows are cut by preview; headers always show in full.
                        preview(expanded, w.rows).forEach { row ->
                            Row(
                                Modifier.padding(vertical = 6.dp),
                                horizontalArrangement = Arrangement.Start,
                                verticalAlignment = Alignment.Top
                            ) {
                                // The first cell of each row is bolder (600) so it reads as the
                                // row key.
                                row.forEachIndexed { i, c ->
                                    Text(
                                        c, modifier = Modifier.width(colWidth).padding(horizontal = 6.dp),
                                        style = text(13.sp, if (i == 0) 600 else 400)
                                    )
                                }
                            }
                        }
                    }
                    // The toggle sits outside the scrolling block, so it stays in place while the
                    // table scrolls sideways.
                    MoreToggle(w.rows.size, expanded) { expanded = !expanded }
                }

                is ArkaWidget.Chart -> Chart(w)

                is ArkaWidget.Checklist -> Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    // preview keeps a prefix of the list, so index i here is also the item's index
                    // in the full list, and toggle(w.id, i) hits the right item.
                    preview(expanded, w.items).forEachIndexed { i, item ->
                        val done = i in w.done
                        Row(
                            Modifier.fillMaxWidth()
                                .clickable(role = Role.Checkbox) { actions.toggle(w.id, i) }
                                .padding(vertical = 5.dp),
                            horizontalArrangement = Arrangement.spacedBy(gap + 2.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Icon(
                                if (done) Icons.Rounded.CheckBox else Icons.Rounded.CheckBoxOutlineBlank, null,
                                Modifier.size(20.dp), tint = if (done) Color(0xFF6FF0B0) else Color.White
                            )
                            Text(
                                item, style = text(14.sp, alpha = if (done) 0.6f else 1f)
                                    .copy(textDecoration = if (done) TextDecoration.LineThrough else null)
                            )
                        }
                    }
                    // Uses the full item count, so the link text reports every item, hidden ones
                    // included.
                    MoreToggle(w.items.size, expanded) { expanded = !expanded }
                }

                is ArkaWidget.Choices -> Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Options are never cut by preview; every option is always listed.
                    w.options.forEachIndexed { i, opt ->
                        val chosen = w.picked == opt
                        Row(
                            Modifier.fillMaxWidth().glass(RoundedCornerShape(18.dp), active = chosen, blur = 0.dp)
                                .clip(RoundedCornerShape(18.dp))
                                .clickable(enabled = w.picked == null, role = Role.Button) { actions.pick(w.id, opt) }
                                .padding(horizontal = 14.dp, vertical = 11.dp),
                            horizontalArrangement = Arrangement.spacedBy(10.dp),
                            verticalAlignment = Alignment.Top
                        ) {
                            // Letter prefix from the index: 0 → "A", 2 → "C".
                            Text(
                                ('A' + i).toString(), style = text(14.sp, 700, color = Color(0xFFBFF6FF))
                            )
                            // Once a pick exists, every other option dims to 0.6 alpha while the
                            // chosen one stays fully opaque.
                            Text(
                                opt, style = text(14.sp, 500,
                                    alpha = if (w.picked != null && !chosen) 0.6f else 1f)
                            )
                        }
                    }
                }
            }
        }
    }
}

// Potong daftar ke PREVIEW_ROWS bila belum expanded.
private fun <T> preview(expanded: Boolean, list: List<T>): List<T> =
    if (expanded) list else list.take(PREVIEW_ROWS)

// ---------- Grafik Canvas (bar/line/pie) + label nilai di atas titik tiap kategori ----------

@Composable
private fun Chart(w: ArkaWidget.Chart) {
    // The measurer is remembered so Canvas drawText calls can lay out labels without creating it
    // again each frame.
    val measurer = rememberTextMeasurer()
    val lblStyle = text(10.sp, 500, alpha = 0.8f)
    val valStyle = text(10.sp, 700)
    if (w.kind == "pie") {
        // A total of zero or less falls back to 1.0 to avoid dividing by zero; each sweep is then
        // value / 1.0 * 360.
        val total = w.values.sum().takeIf { it > 0 } ?: 1.0
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(16.dp)) {
            Canvas(Modifier.size(120.dp)) {
                // Angles start at -90°, which is 12 o'clock, and slices advance clockwise.
                var start = -90f
                w.values.forEachIndexed { i, v ->
                    val sweep = (v / total * 360).toFloat()
                    // Each arc starts 1° late and is 2° shorter, leaving a 2° gap between slices;
                    // the 0.5° minimum keeps zero or tiny values as a visible sliver. useCenter =
                    // false with a stroke draws a ring whose width is 18% of the smaller side.
                    drawArc(
                        Series[i % Series.size], start + 1f, (sweep - 2f).coerceAtLeast(0.5f),
                        useCenter = false, style = Stroke(size.minDimension * 0.18f)
                    )
                    // Start advances by the full sweep, not the shortened one, so slice positions
                    // keep their true proportions.
                    start += sweep
                }
            }
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // The legend walks labels and reads w.values[i], so labels must not outnumber
                // values.
                w.labels.forEachIndexed { i, l ->
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        Box(Modifier.size(9.dp).clip(RoundedCornerShape(3.dp)).background(Series[i % Series.size]))
                        // Percent is rounded to a whole number, for example 1 of 3 → "33%", so the
                        // shown figures may not add up to 100.
                        Text(
                            "$l · ${String.format(Locale.ROOT, "%.0f%%", w.values[i] / total * 100)}",
                            style = text(12.sp)
                        )
                    }
                }
            }
        }
        // Pie charts stop here so the bar and line canvas below is not drawn.
        return
    }

    // Fixed 164dp height; all plot geometry below comes from this height and the full width.
    Canvas(Modifier.fillMaxWidth().height(164.dp)) {
        val maxV = w.values.maxOrNull()?.takeIf { it > 0 } ?: 1.0 // hindari pembagian dengan nol/negatif
        val botPad = 30.dp.toPx()   // ruang bawah untuk label sumbu-x
        val topPad = 16.dp.toPx()
        // Plot height after the padding, for example 164dp − 16dp − 30dp = 118dp.
        val h = size.height - topPad - botPad
        val baseY = topPad + h
        // slotWidth is the width of one category slot. values must be non-empty here: the line branch
        // calls pts.first() and the bar branch calls max().
        val slotWidth = size.width / w.values.size
        // Maps maxV to topPad and 0 to baseY, for example maxV 50 and v 25 land halfway up the
        // plot.
        fun yOf(v: Double) = topPad + h - (v / maxV * h).toFloat()

        if (w.kind == "line") {
            // Points sit at slot centres, for example slotWidth 100 and i = 2 gives x = 250.
            val pts = w.values.mapIndexed { i, v -> Offset(i * slotWidth + slotWidth / 2, yOf(v)) }
            // Closed area path: it starts on the baseline under the first point, runs through
            // every point, drops to the baseline under the last point, and is filled with a
            // gradient that fades out at the baseline.
            Path().apply { moveTo(pts.first().x, baseY); pts.forEach { lineTo(it.x, it.y) }; lineTo(pts.last().x, baseY); close() }
                .let { drawPath(it, Brush.verticalGradient(listOf(Color(0x666FF0B0), Color.Transparent), topPad, baseY)) }
            // A separate open path is needed for the stroke so the outline does not trace the
            // baseline edges of the filled area.
            val line = Path().apply { pts.forEachIndexed { i, p -> if (i == 0) moveTo(p.x, p.y) else lineTo(p.x, p.y) } }
            drawPath(line, Color(0xFF6FF0B0), style = Stroke(2.dp.toPx()))
            // Dots are drawn last so they sit on top of the line.
            pts.forEach { drawCircle(Color.White, 3.dp.toPx(), it) }
        } else {
            // indexOf returns the first match, so with tied maxima only the leftmost bar gets the
            // highlight gradient.
            val maxIdx = w.values.indexOf(w.values.max())
            w.values.forEachIndexed { i, v ->
                val barW = slotWidth * 0.58f
                val x = i * slotWidth + (slotWidth - barW) / 2
                val y = yOf(v)
                drawRoundRect(
                    if (i == maxIdx) Brush.verticalGradient(listOf(Color(0xFFFFD0A8), Color(0xFFFF8A5C)))
                    else Brush.verticalGradient(listOf(Color.White.copy(0.8f), Color.White.copy(0.3f))),
                    topLeft = Offset(x, y), size = Size(barW, (baseY - y).coerceAtLeast(2f)),
                    cornerRadius = CornerRadius(8.dp.toPx())
                )
            }
        }

        // label nilai di atas tiap kategori + label sumbu-x di bawah — dipotong (…) bila kepanjangan,
        // paling banyak 2 baris
        val axisY = size.height - botPad + 4.dp.toPx()
        // Labels are drawn after the shapes so they stay on top; this loop reads w.labels[i], so
        // there must be at least as many labels as values.
        w.values.forEachIndexed { i, v ->
            val cx = i * slotWidth + slotWidth / 2
            val txt = fmt(v)
            val lay = measurer.measure(txt, valStyle)
            // The value label is centred on the slot and sits 3dp above the point or bar top.
            drawText(lay, topLeft = Offset(cx - lay.size.width / 2, yOf(v) - lay.size.height - 3.dp.toPx()))
            // The axis label width is the slot minus 4dp, and coerceAtLeast(1) keeps it positive
            // on very narrow slots.
            val axisLay = measurer.measure(
                AnnotatedString(w.labels[i]), lblStyle.copy(textAlign = TextAlign.Center),
                constraints = Constraints(maxWidth = (slotWidth - 4.dp.toPx()).toInt().coerceAtLeast(1)),
                maxLines = 2, overflow = TextOverflow.Ellipsis
            )
            // Centred under the slot, starting 4dp below the baseline inside the bottom padding.
            drawText(axisLay, topLeft = Offset(cx - axisLay.size.width / 2, axisY))
        }
    }
}
