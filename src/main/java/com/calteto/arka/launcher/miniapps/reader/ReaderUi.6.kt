package com.calteto.arka.launcher.miniapps.reader

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.Send
import androidx.compose.material.icons.rounded.ContentCopy
import androidx.compose.material.icons.rounded.ExpandLess
import androidx.compose.material.icons.rounded.ExpandMore
import androidx.compose.material.icons.rounded.OpenInNew
import androidx.compose.material.icons.rounded.Share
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calteto.arka.launcher.miniapps.Choice
import com.calteto.arka.launcher.miniapps.Header
import com.calteto.arka.launcher.miniapps.LabTextField
import com.calteto.arka.launcher.miniapps.MiniMarkdown
import com.calteto.arka.launcher.miniapps.SmallAction
import com.calteto.arka.launcher.ui.GlassBox
import com.calteto.arka.launcher.ui.GlassChip
import com.calteto.arka.launcher.ui.GlassIconButton
import com.calteto.arka.launcher.ui.Orbit
import com.calteto.arka.launcher.ui.hud
import com.calteto.arka.launcher.ui.mono
import com.calteto.arka.launcher.ui.text
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

private val Warn = Color(0xFFFFC46B)
private val Tint = Color(0xFFFF8A5C)
/**
 * Indonesian month names with a 24-hour clock and a dot between hours and minutes.
 */
private val DATE = SimpleDateFormat("d MMM yyyy, HH.mm", Locale.forLanguageTag("id-ID"))
private val SUGGESTED = listOf(
  "Apa inti utamanya?",
  "Siapa saja yang terlibat?",
  "Apa kesimpulannya?",
  "Jelaskan lebih sederhana")
@Composable
private fun ColumnScope.Result(state: ReaderState, reading: Reading, model: ReaderViewModel) {
  val context = LocalContext.current
  val keys = LocalSoftwareKeyboardController.current
  // Keyed on reading.id, so opening another reading starts with its original text collapsed again.
  var sourceExpanded by remember(reading.id) { mutableStateOf(false) }
  val scroll = rememberScrollState()
  // A non-empty pending question is the only signal that an answer is in progress.
  val busyAnswer = state.asking.isNotEmpty()
  // Text without a source host is labelled "Teks" instead of showing an empty host before the
  // date.
  Header(
    title = reading.title,
    eyebrow = listOf(host(reading.source).ifBlank { "Teks" }, DATE.format(Date(reading.createdAt)))
      .joinToString(" · "),
    onBack = { model.back() },
    actions = { HeaderActions(state, model) })
  // The weight gives the scrolling body all height left over, so the question input below stays
  // pinned at the bottom.
  Column(
    Modifier.weight(1f).verticalScroll(scroll),
    verticalArrangement = Arrangement.spacedBy(14.dp),
    horizontalAlignment = Alignment.Start) {
    // ---- Voice note ----------------------------------------------------------
    if (state.voiceNote.isNotEmpty()) Text(state.voiceNote, Modifier.padding(horizontal = 6.dp), style = text(13.sp, color = Warn))
    // ---- Summary bullets ---------------------------------------------------
    Column(
      Modifier.fillMaxWidth().hud(
        RoundedCornerShape(22.dp), Orbit.hullElevated.copy(alpha = .9f), Tint.copy(alpha = .35f))
        .padding(18.dp),
      verticalArrangement = Arrangement.spacedBy(12.dp),
      horizontalAlignment = Alignment.Start) {
      Text(
        "RINGKASAN · ${reading.points.size} POIN",
        style = mono(11.sp, 600, Tint, 1.8.sp))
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
      if (reading.truncated) {
        // Shown only when the reading is flagged truncated. The character count here is fixed
        // text.
        Text("Teks sangat panjang; yang diringkas ±40.000 karakter pertama.", style = text(12.sp, alpha = .6f))
      }
      // ---- Quick actions -----------------------------------------------------
      Row(
        Modifier.horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top) {
        SmallAction(Icons.Rounded.ContentCopy, "Salin", onClick = { copyText(context, reading) })
        SmallAction(Icons.Rounded.Share, "Bagikan", onClick = { share(context, reading) })
        // Readings with no source have nothing to open, so the button is left out.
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
        // The selected length is inferred from how many bullets the reading currently has, not
        // stored separately. A summary whose point count matches no entry shows none selected.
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
      GlassBox(Modifier.fillMaxWidth(), radius = 22.dp) {
        Column(
          Modifier.padding(18.dp),
          verticalArrangement = Arrangement.spacedBy(10.dp),
          horizontalAlignment = Alignment.Start) {
          Text(
            "ISTILAH PENTING",
            style = mono(11.sp, 600, Orbit.ice, 1.8.sp))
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
      Text(
        "TANYA JAWAB · ${reading.qa.size}",
        Modifier.padding(start = 6.dp, top = 2.dp),
        style = mono(10.sp, 600, stretch = 1.6.sp))
      Column(verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.Start) {
        reading.qa.forEach { QABubble(it.question, it.answer) }
        // The in-flight exchange is drawn after the stored ones. It shows the loading style until
        // the first part of the answer arrives.
        if (busyAnswer) QABubble(state.asking, state.answer, state.answer.isEmpty())
      }
    }
    if (state.error.isNotEmpty()) Text(state.error, Modifier.padding(horizontal = 6.dp), style = text(13.sp, color = Warn))
    // ---- The original text (collapsed; it can be very long) ----------------
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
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
      AnimatedVisibility(visible = sourceExpanded) {
        GlassBox(Modifier.fillMaxWidth().padding(top = 6.dp), 18.dp, false) {
          SelectionContainer {
            Text(
              reading.text.take(6_000) + if (reading.text.length > 6_000) "\n\n…" else "",
              Modifier.padding(14.dp),
              style = text(13.sp, alpha = .85f))
          }
        }
      }
    }
    Spacer(Modifier.size(4.dp))
  }
  // ---- Question input ----------------------------------------------------
  Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
    // Suggestions appear only before the first question and disappear while an answer is being
    // produced.
    if (reading.qa.isEmpty() && !busyAnswer) {
      Row(
        Modifier.horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top) {
        // A chip sends its own text directly, bypassing whatever is typed in the field.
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
        // Done and the send button both hide the keyboard and call ask without an argument, so the
        // question comes from the model's current text.
        LabTextField(
          state.question, model::setQuestion, if (busyAnswer) "ARKA sedang menjawab…" else "Tanya tentang teks ini…",
          onDone = { keys?.hide(); model.ask() })
      }
      GlassIconButton(Icons.AutoMirrored.Rounded.Send, "Tanya", onClick = { keys?.hide(); model.ask() })
    }
  }
  // When an answer starts arriving, or when one completes, bring the conversation into view.
  LaunchedEffect(state.asking, reading.qa.size) {
    if (state.asking.isNotEmpty() || reading.qa.isNotEmpty()) scroll.animateScrollTo(scroll.maxValue)
  }
}
