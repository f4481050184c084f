package com.calteto.arka.launcher.miniapps.research

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ContentCopy
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calteto.arka.launcher.miniapps.MarkdownText
import com.calteto.arka.launcher.miniapps.SmallAction
import com.calteto.arka.launcher.miniapps.ThinkingDots
import com.calteto.arka.launcher.ui.Orbit
import com.calteto.arka.launcher.ui.hud
import com.calteto.arka.launcher.ui.mono
import com.calteto.arka.launcher.ui.text
import java.util.Locale

private val Tint = Color(0xFF8CF5C8)
private val Warn = Color(0xFFFFC46B)

// Result screen: header, statistics, summary, evidence, suggestions, sources, follow-ups and the running log.
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun Result(context: Context, state: ResearchState, research: Research, model: ResearchViewModel) {
    val counted = research.counted
    // Statistics only cover sources that carry a value, and the whole statistics block is skipped
    // when this is null.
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
            // Locale.ROOT keeps the uppercasing the same on every device, so a user locale with
            // its own case rules cannot change the letters.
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
            // Falls back to "Mulai…" before the first step name is set.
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
                    // The subtitle names the domain of the lowest-valued source. Every entry in
                    // counted must carry a value here, because a null would make the !! throw.
                    Tile(
                        "TERENDAH",
                        ResearchText.format(stats.min, research.rupiah, research.unit),
                        counted.minByOrNull { it.value!! }?.domain ?: "",
                        Modifier.weight(1f),
                    )
                    val confidence = ResearchText.confidence(counted.mapNotNull { it.value }, stats.median)
                    // The warning colour depends on the exact label "Rendah". Any other label,
                    // including a changed spelling, falls back to lime.
                    Tile(
                        "KEYAKINAN",
                        confidence,
                        if (stats.outliers.isNotEmpty()) "${stats.outliers.size} pencilan" else "tanpa pencilan",
                        Modifier.weight(1f),
                        if (confidence == "Rendah") Warn else Orbit.lime,
                    )
                }
                // A spread plot needs at least two points, so a single counted source shows only
                // the tiles.
                if (counted.size >= 2) DotPlot(counted, stats, research)
            }
        }

        // && binds tighter than ||, so the card shows once a summary exists, or while a run is
        // going and an answer is already streaming in.
        if (research.summary.isNotEmpty() || state.running && state.answer.isNotEmpty()) {
            Card("RINGKASAN") {
                if (research.summary.isNotEmpty()) {
                    SelectionContainer {
                        MarkdownText(research.summary, text(14.sp).copy(lineHeight = 21.sp))
                    }
                } else {
                    // Placeholder for the streaming case, where the answer has text but no summary
                    // has been stored yet.
                    Text("Menulis…", style = text(13.sp, alpha = 0.6f))
                }
                if (research.summary.isNotEmpty()) {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        SmallAction(Icons.Rounded.ContentCopy, "Salin") {
                            val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                            clipboard.setPrimaryClip(ClipData.newPlainText("ringkasan", research.summary))
                        }
                    }
                }
            }
        }

        if (research.findings.isNotEmpty()) {
            Card("PAPAN BUKTI") {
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
                            // Only "Kuat" and "Lemah" get their own colours. Any other strength,
                            // including an empty one, uses ice.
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

        // Suggestions are hidden during a run, since tapping one calls model.start with it as a
        // new question.
        if (research.suggestions.isNotEmpty() && !state.running) {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("LANJUTKAN", Modifier.padding(start = 6.dp), style = mono(10.sp, 600, Tint, 1.6.sp))
                research.suggestions.forEach { suggestion ->
                    Pill(suggestion, Tint, Modifier.fillMaxWidth()) { model.start(suggestion) }
                }
            }
        }

        if (research.sources.isNotEmpty()) {
            // The header reads as useful over total, for example 3/7 when three of seven sources
            // are USEFUL.
            val useful = research.sources.count { it.state == SrcState.USEFUL }
            Card("SUMBER · $useful/${research.sources.size} berguna") {
                research.sources.forEach { source ->
                    Text(
                        source.domain.orEmpty(),
                        style = mono(10.sp, 400, if (source in counted) Orbit.lime else Orbit.mist),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
        }

        research.followUps.forEach { up -> Exchange(up.question, up.answer) }

        if (state.asking.isNotEmpty()) {
            // The thinking state is shown until the first answer text arrives, and stop is offered
            // for the pending question.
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
