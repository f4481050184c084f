package com.calteto.arka.launcher.miniapps.promptlab

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.HelpOutline
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.ContentCopy
import androidx.compose.material.icons.rounded.DeleteOutline
import androidx.compose.material.icons.rounded.Edit
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.Restore
import androidx.compose.material.icons.rounded.Stop
import androidx.compose.material.icons.rounded.Visibility
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.calteto.arka.launcher.miniapps.Choice
import com.calteto.arka.launcher.miniapps.ConfirmDialog
import com.calteto.arka.launcher.miniapps.Header
import com.calteto.arka.launcher.miniapps.LabSlider
import com.calteto.arka.launcher.miniapps.LabTextField
import com.calteto.arka.launcher.miniapps.MarkdownText
import com.calteto.arka.launcher.miniapps.MiniAccent
import com.calteto.arka.launcher.miniapps.RunButton
import com.calteto.arka.launcher.miniapps.SearchBar
import com.calteto.arka.launcher.miniapps.Section
import com.calteto.arka.launcher.miniapps.SmallAction
import com.calteto.arka.launcher.miniapps.ThinkingDots
import com.calteto.arka.launcher.miniapps.copyText
import com.calteto.arka.launcher.ui.GlassIconButton
import com.calteto.arka.launcher.ui.Orbit
import com.calteto.arka.launcher.ui.hud
import com.calteto.arka.launcher.ui.mono
import com.calteto.arka.launcher.ui.text

private val Warn = Color(0xFFFFC46B)

@Composable
fun PromptLabScreen(onBack: () -> Unit, model: PromptLabViewModel = viewModel()) {
    val s by model.state.collectAsStateWithLifecycle()
    // The template waiting for delete confirmation; null shows no dialog.
    var removing by remember { mutableStateOf<PromptTemplate?>(null) }
    var help by remember { mutableStateOf(false) }
    // Back leaves the editor or the form first; only from the list does it close the mini app.
    val back = { if (!model.back()) onBack() }
    BackHandler(onBack = back)

    Column(
        Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding().imePadding()
            .padding(horizontal = 16.dp).padding(top = 12.dp, bottom = 12.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Header(
            title = when (s.screen) {
                LabScreen.LIST -> "Prompt Lab"
                LabScreen.RUN -> s.current?.title.orEmpty()
                LabScreen.EDIT -> if (s.draftIsNew) "Template baru" else "Ubah template"
            },
            subtitle = when (s.phase) {
                LabPhase.NO_MODEL -> "Model belum diunduh"
                LabPhase.LOADING -> "Menyiapkan model…"
                LabPhase.READY -> "Offline · ${s.modelLabel}"
            },
            onBack = back,
            trailing = {
                when (s.screen) {
                    LabScreen.LIST -> GlassIconButton(Icons.Rounded.Add, "Template baru", { model.openEditor(null) })
                    LabScreen.RUN -> GlassIconButton(Icons.Rounded.Edit, "Ubah template", { model.openEditor(s.current?.id) })
                    LabScreen.EDIT -> GlassIconButton(Icons.AutoMirrored.Rounded.HelpOutline, "Bantuan", { help = !help })
                }
            },
        )
        Column(
            Modifier.weight(1f).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            when (s.screen) {
                LabScreen.LIST -> TemplateList(s, model, onDelete = { removing = it })
                LabScreen.RUN -> s.current?.let { RunForm(s, it, model) }
                LabScreen.EDIT -> s.draft?.let { d ->
                    AnimatedVisibility(help, content = helpCardVisibilityContent)
                    Editor(d, model)
                    if (!s.draftIsNew) SmallAction(Icons.Rounded.DeleteOutline, "Hapus template") { removing = d }
                }
            }
            if (s.error.isNotEmpty()) Text(s.error, style = text(13.sp, color = Warn))
        }
    }

    if (s.confirmDiscard) {
        ConfirmDialog(
            "Buang perubahan?", "Perubahan template ini belum disimpan.", "Buang",
            onDismiss = model::keepEditing, onConfirm = model::discardDraft,
        )
    }
    removing?.let { t ->
        ConfirmDialog(
            "Hapus template?", "\"${t.title}\" dihapus dari Prompt Lab.", "Hapus",
            onDismiss = { removing = null }, onConfirm = { model.delete(t.id); removing = null },
        )
    }
}

@Composable
private fun TemplateList(s: LabState, model: PromptLabViewModel, onDelete: (PromptTemplate) -> Unit) {
    SearchBar(s.query, "Cari template…", model::setQuery)
    if (s.shown.isEmpty()) Text("Tidak ada template yang cocok.", style = text(13.sp, alpha = 0.6f))
    s.shown.forEach { t ->
        Row(
            Modifier.fillMaxWidth().hud(RoundedCornerShape(16.dp), fill = Orbit.hull.copy(alpha = 0.85f))
                .clickable(onClickLabel = "Jalankan", role = Role.Button) { model.openRun(t.id) }
                .padding(start = 14.dp, top = 10.dp, end = 8.dp, bottom = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Column(Modifier.weight(1f)) {
                Text(t.title, style = text(15.sp, 700), maxLines = 1, overflow = TextOverflow.Ellipsis)
                if (t.description.isNotEmpty()) Text(t.description, style = text(12.sp, alpha = 0.65f), maxLines = 2)
            }
            GlassIconButton(Icons.Rounded.ContentCopy, "Duplikat ${t.title}", { model.duplicate(t.id) }, 36.dp)
            GlassIconButton(Icons.Rounded.DeleteOutline, "Hapus ${t.title}", { onDelete(t) }, 36.dp)
        }
    }
    if (model.hasMissingExamples()) SmallAction(Icons.Rounded.Restore, "Pulihkan contoh", model::restoreExamples)
}

@Composable
private fun RunForm(s: LabState, tpl: PromptTemplate, model: PromptLabViewModel) {
    val context = LocalContext.current
    var preview by remember { mutableStateOf(false) }
    if (tpl.description.isNotEmpty()) Text(tpl.description, style = text(13.sp, alpha = 0.7f))
    tpl.params.forEach { p ->
        val v = s.values[p.key].orEmpty()
        Text(if (p.required) p.label else "${p.label} (opsional)", style = text(13.sp, 600))
        when (p.type) {
            ParamType.CHOICE -> Row(Modifier.horizontalScroll(rememberScrollState()), Arrangement.spacedBy(8.dp)) {
                p.options.forEach { o -> Choice(o, o == v) { model.setValue(p.key, o) } }
            }
            ParamType.PARAGRAPH -> LabTextField(v, { model.setValue(p.key, it) }, "Tulis atau tempel teks…", singleLine = false, minHeight = 110.dp)
            else -> LabTextField(v, { model.setValue(p.key, it) }, p.label)
        }
    }
    val ready = s.phase == LabPhase.READY && TemplateEngine.missing(tpl.params, s.values).isEmpty()
    RunButton(
        running = s.running, enabled = s.running || ready,
        label = if (s.running) "Hentikan" else "Jalankan",
        icon = if (s.running) Icons.Rounded.Stop else Icons.Rounded.PlayArrow,
    ) { if (s.running) model.stop() else model.run() }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        SmallAction(Icons.Rounded.Visibility, if (preview) "Tutup pratinjau" else "Pratinjau") { preview = !preview }
        SmallAction(Icons.Rounded.Restore, "Kosongkan", model::clearValues)
    }
    if (preview) Text(model.rendered(), style = mono(12.sp, color = Orbit.bone))
    if (s.running || s.output.isNotEmpty()) {
        Section("Hasil") {
            if (s.output.isEmpty()) ThinkingDots("Menulis…")
            else {
                SelectionContainer { MarkdownText(s.output, style = text(14.sp).copy(lineHeight = 21.sp)) }
                Text("Token pertama ${s.firstTokenMs} ms · %.1f tok/s".format(s.tokensPerSec), style = mono(11.sp, color = MiniAccent))
            }
            if (!s.running) SmallAction(Icons.Rounded.ContentCopy, "Salin") { copyText(context, s.output) }
        }
    }
}

@Composable
private fun Editor(d: PromptTemplate, model: PromptLabViewModel) {
    LabTextField(d.title, { v -> model.editDraft { it.copy(title = v) } }, "Judul")
    LabTextField(d.description, { v -> model.editDraft { it.copy(description = v) } }, "Kapan dipakai (opsional)")
    // The body shows its {{placeholders}} highlighted; each edit re-syncs the params below.
    Box(
        Modifier.fillMaxWidth().heightIn(min = 140.dp)
            .hud(RoundedCornerShape(16.dp), Orbit.hullElevated.copy(alpha = 0.9f)).padding(14.dp),
    ) {
        if (d.body.isEmpty()) Text("Tulis prompt; isian ditulis {{nama}}", style = text(15.sp, alpha = 0.5f))
        BasicTextField(
            d.body, model::setDraftBody, Modifier.fillMaxWidth(),
            textStyle = text(15.sp, 500), cursorBrush = SolidColor(MiniAccent),
            visualTransformation = PlaceholderHighlight,
        )
    }
    SmallAction(Icons.Rounded.Add, "Tambah isian") { model.setDraftBody(d.body + "{{${TemplateEngine.freshKey(d.body)}}}") }
    d.params.forEach { p ->
        Section("Isian · ${p.key}") {
            LabTextField(p.label, { v -> model.editParam(p.key) { it.copy(label = v) } }, "Label")
            Row(Modifier.horizontalScroll(rememberScrollState()), Arrangement.spacedBy(8.dp)) {
                ParamType.entries.forEach { t -> Choice(t.label, p.type == t) { model.editParam(p.key) { it.copy(type = t) } } }
            }
        }
    }
    LabSlider("Suhu", "%.1f".format(d.temperature), d.temperature, 0f..1.5f) { v -> model.editDraft { it.copy(temperature = v) } }
    LabSlider("Panjang maksimal", "${d.maxTokens} token", d.maxTokens.toFloat(), 64f..2048f) { v ->
        model.editDraft { it.copy(maxTokens = v.toInt()) }
    }
    RunButton(enabled = model.canSave(d), label = "Simpan", icon = Icons.Rounded.Check, onClick = model::saveDraft)
}

/** Satu baris bantuan: cara menulis isian dan kolom yang dihasilkannya. */
@Composable
internal fun HelpRow(code: String, meaning: String) {
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        Text(code, style = mono(12.sp, 600, MiniAccent))
        Text(meaning, style = text(12.sp, alpha = 0.8f))
    }
}

/** Kartu bantuan penulisan isian template. */
@Composable
internal fun HelpCard() {
    Box(Modifier.fillMaxWidth().hud(RoundedCornerShape(18.dp), MiniAccent.copy(alpha = 0.08f), MiniAccent.copy(alpha = 0.4f)), content = helpRowsContent)
}
