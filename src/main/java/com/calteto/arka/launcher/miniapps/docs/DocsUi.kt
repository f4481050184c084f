/*
 * Renders the document question-and-answer screen and turns every user action into a call on
 * DocsViewModel. DocsScreen collects the model's state. With no current document it shows Home,
 * which holds the picker card and either the recent list or an explainer. With a document open it
 * shows that document's card, the finished exchanges, any exchange in flight, quick-prompt chips
 * and a question field. The only state the screen keeps itself is the document waiting for delete
 * confirmation. Back navigation first closes an open document and only then leaves the screen.
 */
package com.calteto.arka.launcher.miniapps.docs

import android.content.Context
import android.content.Intent
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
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
import androidx.compose.material.icons.rounded.ContentCopy
import androidx.compose.material.icons.rounded.DeleteOutline
import androidx.compose.material.icons.rounded.Description
import androidx.compose.material.icons.rounded.FileOpen
import androidx.compose.material.icons.rounded.FormatListBulleted
import androidx.compose.material.icons.rounded.MenuBook
import androidx.compose.material.icons.rounded.PictureAsPdf
import androidx.compose.material.icons.rounded.Quiz
import androidx.compose.material.icons.rounded.Share
import androidx.compose.material.icons.rounded.ShortText
import androidx.compose.material.icons.rounded.Slideshow
import androidx.compose.material.icons.rounded.Stop
import androidx.compose.material.icons.rounded.TableChart
import androidx.compose.material.icons.rounded.Translate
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.calteto.arka.launcher.miniapps.ConfirmDialog
import com.calteto.arka.launcher.miniapps.Header
import com.calteto.arka.launcher.miniapps.LabTextField
import com.calteto.arka.launcher.miniapps.MarkdownText
import com.calteto.arka.launcher.miniapps.ModelPhase
import com.calteto.arka.launcher.miniapps.SmallAction
import com.calteto.arka.launcher.miniapps.ThinkingDots
import com.calteto.arka.launcher.ui.GlassIconButton
import com.calteto.arka.launcher.ui.Orbit
import com.calteto.arka.launcher.ui.hud
import com.calteto.arka.launcher.ui.mono
import com.calteto.arka.launcher.ui.text
import java.util.Locale

/**
 * Tint is the accent for icons, borders and labels. Warn colours the error text.
 */
private val Tint = Color(0xFF7CB8FF)
private val Warn = Color(0xFFFFC46B)

// MIME types offered by the document picker.
private val DOC_MIMES = arrayOf(
    "application/pdf",
    "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
    "application/vnd.openxmlformats-officedocument.presentationml.presentation",
    "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
    "application/epub+zip",
    "text/*",
    "application/msword",
    "application/vnd.ms-excel",
    "application/vnd.ms-powerpoint",
    "application/octet-stream",
)

/**
 * Only pdf, epub, pptx, csv and xlsx get their own icon; any other kind string falls back to the
 * generic document icon.
 */
private fun kindIcon(kind: String) = when (kind) {
    "pdf" -> Icons.Rounded.PictureAsPdf
    "epub" -> Icons.Rounded.MenuBook
    "pptx" -> Icons.Rounded.Slideshow
    "csv", "xlsx" -> Icons.Rounded.TableChart
    else -> Icons.Rounded.Description
}

/**
 * Builds the one-line summary shown under a document name: the kind in upper case, then the part
 * count with a unit word chosen by kind, then the character count. For a pdf with 12 parts and
 * 12345 chars the result is "PDF · 12 halaman · 12,3 rb karakter".
 */
private fun kindLabel(m: DocMeta): String {
    val unit = when (m.kind) {
        "pdf" -> "halaman"; "pptx" -> "slide"; "epub" -> "bab"
        "csv", "xlsx" -> "sheet"; else -> "bagian"
    }
    // Locale.ROOT makes the formatted decimal separator a dot, so the replace always turns it into
    // a comma whatever the device locale is. For example, 12345 / 1000f formats to "12.3 rb" and
    // then becomes "12,3 rb". Counts below 1000 are shown as the plain integer.
    val size = if (m.chars >= 1000) "%.1f rb".format(Locale.ROOT, m.chars / 1000f).replace('.', ',') else "${m.chars}"
    return "${m.kind.uppercase()} · ${m.parts} $unit · $size karakter"
}

@Composable
fun DocsScreen(onBack: () -> Unit, model: DocsViewModel = viewModel()) {
    // The lifecycle-aware collection stops reading the flow while the screen is below STARTED, and
    // resumes with the latest state.
    val state by model.state.collectAsStateWithLifecycle()
    val context = LocalContext.current
    val keyboard = LocalSoftwareKeyboardController.current
    // Holds the document waiting for delete confirmation. While it is non-null, the ConfirmDialog
    // at the end of this function is shown.
    var removing by remember { mutableStateOf<DocMeta?>(null) }

    // OpenDocument returns null when the user cancels the picker, and that case is ignored here.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        uri?.let { model.open(it) }
    }
    // Back closes the open document, which returns to Home. It calls onBack only when no document
    // is open. The header's back arrow follows the same rule.
    BackHandler { if (state.current != null) model.close() else onBack() }

    // ready gates the quick chips and the not-ready notice. asking is true while a question is
    // being shown as in flight; it disables the chips and changes the field placeholder.
    val ready = state.phase == ModelPhase.READY
    val asking = state.shown.isNotEmpty()
    val current = state.current

    Column(
        Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding().imePadding()
            .padding(horizontal = 16.dp).padding(top = 12.dp, bottom = 12.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // The subtitle's when is used as an expression, so it must cover every ModelPhase. Any new
        // phase needs a branch here.
        Header(
            title = "Tanya Dokumen",
            subtitle = when (state.phase) {
                ModelPhase.NO_MODEL -> "Model belum diunduh"
                ModelPhase.LOADING -> "Menyiapkan model…"
                ModelPhase.READY -> "Offline · ${state.modelLabel}"
            },
            onBack = { if (current != null) model.close() else onBack() },
            trailing = { GlassIconButton(Icons.Rounded.FileOpen, "Buka dokumen lain", { picker.launch(DOC_MIMES) }) },
        )

        // This scroll state is shared by the auto-scroll effect below and the scrolling column.
        val scroll = rememberScrollState()
        // The effect's keys change as streamed answer text grows, as an exchange is added and as
        // the step label changes. Each change relaunches the effect and scrolls to the current
        // bottom, keeping the newest text in view. It does nothing on Home.
        LaunchedEffect(state.answer.length, state.qa.size, state.step) {
            if (current != null) scroll.animateScrollTo(scroll.maxValue)
        }

        Column(
            Modifier.weight(1f).verticalScroll(scroll),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // Progress text appears in both modes, above Home as well as above an open document.
            if (state.progress.isNotEmpty()) {
                Row(Modifier.padding(horizontal = 6.dp)) { ThinkingDots(state.progress) }
            }

            if (current == null) {
                Home(state, onPick = { picker.launch(DOC_MIMES) },
                    onOpen = { model.select(it) }, onDelete = { removing = it })
            } else {
                // Kartu dokumen aktif.
                DocCard(current)

                // Shows a notice card instead of answers while the model is missing or still
                // loading. Only NO_MODEL gets the download hint; every other phase shows the
                // loading text.
                if (!ready) {
                    Row(
                        Modifier.fillMaxWidth().hud(RoundedCornerShape(16.dp),
                            fill = Orbit.hull.copy(alpha = 0.85f), edge = Tint.copy(alpha = 0.35f))
                            .padding(14.dp)
                    ) {
                        ThinkingDots(if (state.phase == ModelPhase.NO_MODEL)
                            "Model belum diunduh. Buka ARKA sekali." else "Menyiapkan model…")
                    }
                }
                // The usage hint appears only before the first exchange, with nothing in flight
                // and the model ready.
                if (state.qa.isEmpty() && !asking && ready) {
                    Text(
                        "Tanya apa saja tentang dokumen ini, atau ketuk aksi cepat di bawah. " +
                            "Jawaban menyebut halaman/slide sumbernya.",
                        Modifier.padding(horizontal = 6.dp),
                        style = text(13.sp, alpha = 0.6f),
                    )
                }

                // Finished exchanges pass onCopy and onShare but no onStop, so they show Salin and
                // Bagikan actions.
                state.qa.forEach { q ->
                    Exchange(
                        question = q.question, answer = q.answer, sources = q.sources,
                        onCopy = { model.copy(q.answer) },
                        onShare = { share(context, q.answer) },
                    )
                }
                // The in-flight exchange shows thinking dots until the first answer text arrives.
                // Passing onStop makes Exchange show only the stop action and a tinted border.
                if (asking) Exchange(question = state.shown, answer = state.answer,
                    sources = state.sources, thinking = state.answer.isEmpty(),
                    step = state.step, onStop = { model.stop() })
            }

            // Errors are shown under the content in both Home and document mode.
            if (state.error.isNotEmpty()) {
                Text(state.error, Modifier.padding(horizontal = 6.dp),
                    style = text(13.sp, color = Warn))
            }
            Spacer(Modifier.size(4.dp))
        }

        // The chips and field sit outside the weighted scrolling column, so they stay pinned at
        // the bottom while the conversation scrolls above them.
        if (current != null) {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Row(Modifier.horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Icons are looked up by index, so DOC_PROMPTS must have no more entries than
                    // PROMPT_ICONS has (four). Chips stay disabled until the model is ready and
                    // nothing is in flight.
                    DOC_PROMPTS.forEachIndexed { i, (label, prompt) ->
                        QuickChip(PROMPT_ICONS[i], label, enabled = ready && !asking,
                            onClick = { model.quick(label, prompt) })
                    }
                }
                Row(verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The weighted box takes all the row width left over beside the send button.
                    Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                        // The keyboard's done action and the send button follow the same path:
                        // hide the keyboard, then ask.
                        LabTextField(state.question, { model.setQuestion(it) },
                            if (asking) "ARKA sedang membaca…" else "Tanya tentang dokumen ini…",
                            onDone = { keyboard?.hide(); model.ask() })
                    }
                    GlassIconButton(Icons.AutoMirrored.Rounded.Send, "Tanya", {
                        keyboard?.hide(); model.ask()
                    })
                }
            }
        }
    }

    // Confirming deletes the document through the model and clears the pending state. Dismissing
    // only clears the pending state.
    removing?.let { doc ->
        ConfirmDialog(
            title = "Hapus dari daftar?",
            message = "\"${doc.name}\" dan tanya-jawabnya dihapus dari Tanya Dokumen. " +
                "File aslinya di HP tidak ikut terhapus.",
            confirm = "Hapus", onDismiss = { removing = null },
            onConfirm = { model.delete(doc); removing = null },
        )
    }
}

/**
 * Home shows the picker card, then either the recently opened documents or, when there are none,
 * an explainer card.
 */
@Composable
private fun Home(
    state: DocsState,
    onPick: () -> Unit,
    onOpen: (DocMeta) -> Unit,
    onDelete: (DocMeta) -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // The picker card is clickable only while no progress text is shown, so a new pick cannot
        // start while another open is still being reported.
        Column(
            Modifier.fillMaxWidth().hud(RoundedCornerShape(22.dp),
                fill = Tint.copy(alpha = 0.12f), edge = Tint.copy(alpha = 0.45f))
                .clickable(enabled = state.progress.isEmpty(), role = Role.Button, onClick = onPick)
                .padding(vertical = 24.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Icon(Icons.Rounded.FileOpen, null, Modifier.size(36.dp), tint = Tint)
            Text("Pilih dokumen", style = text(16.sp, weight = 700))
            Text("PDF · Word · PowerPoint · Excel · EPUB · TXT",
                style = text(12.sp, alpha = 0.65f))
        }

        if (state.docs.isNotEmpty()) {
            Text("TERAKHIR DIBUKA",
                style = mono(10.sp, 600, Tint, letterSpacing = 1.6.sp),
                modifier = Modifier.padding(start = 6.dp, top = 4.dp))
            // Tapping a row opens that document. The delete box inside the row has its own
            // clickable, so a tap there goes to onDelete rather than onOpen.
            state.docs.forEach { meta ->
                Row(
                    Modifier.fillMaxWidth()
                        .hud(RoundedCornerShape(16.dp), fill = Orbit.hull.copy(alpha = 0.85f))
                        .clickable(onClickLabel = "Buka", role = Role.Button, onClick = { onOpen(meta) })
                        .padding(start = 14.dp, top = 10.dp, end = 4.dp, bottom = 10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    Icon(kindIcon(meta.kind), null, Modifier.size(22.dp), tint = Tint)
                    Column(Modifier.weight(1f)) {
                        Text(meta.name, style = text(14.sp, weight = 600),
                            maxLines = 1, overflow = TextOverflow.Ellipsis)
                        Text(kindLabel(meta), style = text(12.sp, alpha = 0.6f))
                    }
                    // The 40dp box gives the small delete icon a larger touch target, and its
                    // click label names the file for accessibility.
                    Box(
                        Modifier.size(40.dp)
                            .clickable(onClickLabel = "Hapus ${meta.name}", role = Role.Button) { onDelete(meta) },
                        contentAlignment = Alignment.Center,
                    ) { Icon(Icons.Rounded.DeleteOutline, "Hapus", Modifier.size(20.dp), tint = Orbit.mist) }
                }
            }
        } else {
            // The explainer replaces the recent list only when the list is empty.
            Column(
                Modifier.fillMaxWidth().hud(RoundedCornerShape(20.dp), fill = Orbit.hull.copy(alpha = 0.8f))
                    .padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Text("CARA KERJA",
                    style = mono(10.sp, 600, Tint, letterSpacing = 1.6.sp))
                Text("• Teks dokumen dibaca di HP, tidak dikirim ke mana pun.",
                    style = text(13.sp, alpha = 0.8f))
                Text("• Dokumen panjang dicari bagian yang relevan dulu, lalu ARKA menjawab " +
                    "dengan menyebut halaman/slide sumbernya.",
                    style = text(13.sp, alpha = 0.8f))
                Text("• Excel: total, rata-rata, terkecil, dan terbesar tiap kolom dihitung " +
                    "kode, bukan ditebak model.",
                    style = text(13.sp, alpha = 0.8f))
                Text("• PDF hasil scan belum bisa; pakai Ask Image untuk foto dokumen.",
                    style = text(13.sp, alpha = 0.8f))
            }
        }
    }
}

/**
 * Header card for the open document. It uses the same icon and summary as a Home row, but allows
 * the name two lines instead of one.
 */
@Composable
private fun DocCard(meta: DocMeta) {
    Row(
        Modifier.fillMaxWidth().hud(RoundedCornerShape(18.dp),
            fill = Tint.copy(alpha = 0.1f), edge = Tint.copy(alpha = 0.4f))
            .padding(14.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Icon(kindIcon(meta.kind), null, Modifier.size(28.dp), tint = Tint)
        Column(Modifier.weight(1f)) {
            Text(meta.name, style = text(15.sp, weight = 700),
                maxLines = 2, overflow = TextOverflow.Ellipsis)
            Text(kindLabel(meta), style = text(12.sp, alpha = 0.65f))
        }
    }
}

/**
 * The order must match DOC_PROMPTS, because DocsScreen pairs the two lists by index.
 */
private val PROMPT_ICONS = listOf(
    Icons.Rounded.ShortText, Icons.Rounded.FormatListBulleted,
    Icons.Rounded.Translate, Icons.Rounded.Quiz,
)

/**
 * When a chip is disabled, its border, icon and label are dimmed and its click is turned off, all
 * driven by the one enabled flag.
 */
@Composable
private fun QuickChip(icon: ImageVector, label: String, enabled: Boolean, onClick: () -> Unit) {
    Row(
        Modifier.hud(CircleShape, fill = Orbit.hullElevated.copy(alpha = 0.9f),
            edge = Tint.copy(alpha = if (enabled) 0.5f else 0.15f))
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Icon(icon, null, Modifier.size(16.dp), tint = if (enabled) Tint else Orbit.mist)
        Text(label, style = text(13.sp, weight = 600,
            alpha = if (enabled) 1f else 0.5f))
    }
}

/**
 * Draws one question and its answer, for both finished and in-flight exchanges. Whether onStop is
 * present decides which mode it is in.
 */
@Composable
private fun Exchange(
    question: String,
    answer: String,
    sources: List<String>,
    thinking: Boolean = false,
    step: String = "",
    onStop: (() -> Unit)? = null,
    onCopy: (() -> Unit)? = null,
    onShare: (() -> Unit)? = null,
) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // The question bubble is right-aligned with a small bottom-end corner, while the answer
        // card uses a small bottom-start corner, so the two read as opposite chat sides.
        Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.CenterEnd) {
            Text(question,
                Modifier.hud(RoundedCornerShape(16.dp, 16.dp, 4.dp, 16.dp),
                    fill = Orbit.lime, edge = Orbit.lime)
                    .padding(horizontal = 12.dp, vertical = 8.dp),
                style = text(14.sp, weight = 600, color = Orbit.onLime))
        }
        Column(
            Modifier.fillMaxWidth()
                .hud(RoundedCornerShape(16.dp, 16.dp, 16.dp, 4.dp),
                    fill = Orbit.hullElevated.copy(alpha = 0.92f),
                    edge = if (onStop != null) Tint.copy(alpha = 0.4f) else Orbit.wire)
                .padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // While thinking it shows the step label, or a default reading message if the step is
            // empty. Otherwise the answer is rendered as Markdown inside a SelectionContainer so
            // the user can select text.
            if (thinking) ThinkingDots(step.ifEmpty { "Membaca dokumen…" })
            else SelectionContainer {
                MarkdownText(answer, style = text(14.sp).copy(lineHeight = 21.sp))
            }
            // At most eight sources are listed. For example, ten sources show the first eight
            // joined by commas, followed by " …".
            if (sources.isNotEmpty()) {
                Text(
                    "SUMBER · " + sources.take(8).joinToString(", ") + if (sources.size > 8) " …" else "",
                    style = mono(10.sp, 500, Tint, letterSpacing = 0.6.sp),
                )
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically) {
                // A non-null onStop replaces the copy and share actions. Each of those two appears
                // only if its own callback was given.
                if (onStop != null) SmallAction(Icons.Rounded.Stop, "Hentikan", onStop)
                else {
                    onCopy?.let { SmallAction(Icons.Rounded.ContentCopy, "Salin", it) }
                    onShare?.let { SmallAction(Icons.Rounded.Share, "Bagikan", it) }
                }
            }
        }
    }
}

/**
 * Sends the answer as plain text through the system chooser. FLAG_ACTIVITY_NEW_TASK lets
 * startActivity succeed even when the context passed in is not an Activity.
 */
private fun share(context: Context, text: String) {
    context.startActivity(Intent.createChooser(
        Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text),
        null,
    ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
}
