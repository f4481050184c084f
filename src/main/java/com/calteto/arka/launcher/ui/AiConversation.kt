/*
 * Renders the assistant's conversation screen. ConversationView filters the model's messages and
 * picks between an empty-state hero and a compact header above a scrolling message list. It passes
 * one shared audio level to the orb and the waveform in both layouts. User actions go back to
 * ArkaViewModel through sendTyped, confirmPending, cancelPending and the widget actions, while
 * copy requests go to the caller's onCopy. Message rows are chosen by role: right-aligned user
 * bubbles, assistant bubbles that group long bare numbers before showing and copying, and one-line
 * tool chips labelled by tool name.
 */
package com.calteto.arka.launcher.ui

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Alarm
import androidx.compose.material.icons.rounded.Apps
import androidx.compose.material.icons.rounded.BarChart
import androidx.compose.material.icons.rounded.Calculate
import androidx.compose.material.icons.rounded.CheckCircleOutline
import androidx.compose.material.icons.rounded.ContentCopy
import androidx.compose.material.icons.rounded.ErrorOutline
import androidx.compose.material.icons.rounded.FlashlightOn
import androidx.compose.material.icons.rounded.Psychology
import androidx.compose.material.icons.rounded.TaskAlt
import androidx.compose.material.icons.rounded.Timer
import androidx.compose.material.icons.rounded.Widgets
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calteto.arka.ArkaMessage
import com.calteto.arka.ArkaRole
import com.calteto.arka.ArkaStatus
import com.calteto.arka.ArkaText
import com.calteto.arka.ArkaUiState
import com.calteto.arka.ArkaViewModel
import com.calteto.arka.launcher.miniapps.MarkdownText
import com.calteto.arka.launcher.miniapps.ThinkingDots
import java.time.LocalTime
import kotlin.math.PI
import kotlin.math.sin

/**
 * Mint is the accent for tool chips whose message reports ok; Amber is the accent for failed
 * chips, the confirmation caption and the notice line.
 */
private val Mint = Color(0xFF6FF0B0)
private val Amber = Color(0xFFFFD0A8)

/** Suggestion chips shown in the empty hero — tapping sends them as typed text. */
private val STARTERS = listOf(
    "Pasang timer 10 menit",
    "Hitung 15% dari 250 ribu",
    "Tambahkan to-do beli galon",
    "Apa saja to-do saya?",
)

/**
 * Reads the device clock on each call, so the greeting only changes when the hero recomposes. Hour
 * 4 through 10 gets the first phrase, 11 through 14 the second, 15 through 17 the third, and every
 * other hour (18 through 3) falls to the else branch.
 */
private fun greeting(): String {
    val h = LocalTime.now().hour
    return when (h) {
        in 4..10 -> "Selamat pagi"
        in 11..14 -> "Selamat siang"
        in 15..17 -> "Selamat sore"
        else -> "Selamat malam"
    }
}

/**
 * The when has no else branch, so it compiles only while these four cases cover every ArkaStatus;
 * a new status needs a label here. Within a status, the flags pick the wording: LISTENING with
 * waitingForWake shows the wake-phrase prompt, THINKING with warming shows the memory-preparation
 * text.
 */
private fun statusText(s: ArkaUiState): String = when (s.status) {
    ArkaStatus.LISTENING -> if (s.waitingForWake) "Menunggu “Hei ARKA”…" else "Mendengarkan…"
    ArkaStatus.THINKING -> if (s.warming) "Menyiapkan ingatan ARKA…" else "Berpikir…"
    ArkaStatus.SPEAKING -> "Berbicara"
    ArkaStatus.IDLE -> if (s.handsFree) "Siap mendengar" else "Ketuk mic untuk bicara"
}

/**
 * The ARKA conversation surface. Two states:
 *
 *  - EMPTY: a centered hero (orb + greeting + status label + tappable starter chips).
 *  - COMPACT: once a conversation exists, the hero shrinks to a single orb-with-status row
 *    at the top and the message list fills the remaining height.
 */
@Composable
fun ConversationView(
    state: ArkaUiState,
    model: ArkaViewModel,
    onCopy: (String) -> Unit,
    modifier: Modifier,
) {
    // SYSTEM and blank messages are dropped before the window is cut, so the 16 slots only hold
    // visible rows. With 20 eligible messages, only the 5th through 20th are shown, and older ones
    // cannot be scrolled back to here.
    val shown = state.messages.filter { it.role != ArkaRole.SYSTEM && it.text.isNotBlank() }.takeLast(16)
    // TOOL rows alone do not count as a conversation: a window with only tool chips keeps the hero
    // and hides the message list.
    val hasChat = shown.any { it.role == ArkaRole.USER || it.role == ArkaRole.ARKA }

    // While speaking, the level is floored at 0.12 so the orb and waveform keep moving through
    // quiet stretches of speech; a voiceLevel of 0.05 becomes 0.12. In every other status the raw
    // mic level is used.
    val level = if (state.status == ArkaStatus.SPEAKING) state.voiceLevel.coerceAtLeast(.12f) else state.micLevel

    Column(modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // The crossfade runs only when hasChat flips: the new header fades in over 300 ms while
        // the old one fades out over 200 ms.
        AnimatedContent(hasChat, transitionSpec = { fadeIn(tween(300)) togetherWith fadeOut(tween(200)) }, label = "hero") { chat ->
            if (chat) CompactHeader(state, level) else Hero(state, model, level)
        }

        if (hasChat) {
            Messages(state, model, shown, onCopy, Modifier.weight(1f))
        } else {
            // The weighted spacer takes the height the message list would have used, so the hero
            // stays at the top in both states.
            Spacer(Modifier.weight(1f))
        }
    }
}

/** Empty-conversation hero. */
@Composable
private fun Hero(state: ArkaUiState, model: ArkaViewModel, level: Float) {
    // Only LISTENING counts as active, but the waveform check below also admits SPEAKING.
    val active = state.status == ArkaStatus.LISTENING
    Column(Modifier.fillMaxWidth().padding(top = 18.dp), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(16.dp)) {
        Box(Modifier.size(200.dp), contentAlignment = Alignment.Center) {
            // Glass halo behind the orb.
            Box(Modifier.size(176.dp).glass(CircleShape, blur = 0.dp))
            // The orb is live whenever the assistant is busy, or when it is idle but hands-free.
            // CompactHeader repeats the same rule.
            Orb(
                size = 126.dp,
                live = state.status != ArkaStatus.IDLE || state.handsFree,
                level = level,
            )
        }
        if (active || state.status == ArkaStatus.SPEAKING) {
            Waveform(level, true, Modifier.fillMaxWidth(.6f).height(36.dp))
        }

        // A non-empty partial transcript replaces the greeting block and also hides the starter
        // chips below.
        if (state.partial.isNotEmpty()) {
            Text(
                state.partial,
                Modifier.padding(horizontal = 12.dp),
                style = text(22.sp, 500, align = TextAlign.Center),
            )
        } else {
            Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text("${greeting()}.", style = text(26.sp, 700))
                Text("Ada yang bisa ARKA bantu?", style = text(17.sp, 500, alpha = .85f))
                Spacer(Modifier.height(2.dp))
                Text(statusText(state), style = text(13.sp, 600, alpha = .65f, tracking = .5.sp))
            }
        }

        // Starter chips hide while a partial transcript is shown.
        if (state.partial.isEmpty()) {
            // chunked(2) turns the four starters into two full rows. With an odd count, the last
            // row would hold one chip, and weight(1f) would stretch it across the whole width.
            Column(Modifier.fillMaxWidth().padding(top = 8.dp), verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.Start) {
                // Two suggestion pills per row.
                STARTERS.chunked(2).forEach { pair ->
                    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                        // Tapping a chip sends its exact text through sendTyped, as if the user
                        // had typed it.
                        pair.forEach { prompt ->
                            Box(
                                Modifier.weight(1f).height(58.dp)
                                    .glass(RoundedCornerShape(20.dp), true, 0.dp)
                                    .clip(RoundedCornerShape(20.dp))
                                    .clickable(role = Role.Button) { model.sendTyped(prompt) }
                                    .padding(horizontal = 14.dp),
                                contentAlignment = Alignment.CenterStart,
                            ) {
                                // The chip height is fixed at 58 dp, so longer prompts are cut to
                                // two lines with an ellipsis instead of growing the chip.
                                Text(
                                    prompt,
                                    style = text(14.sp, 500),
                                    maxLines = 2,
                                    overflow = TextOverflow.Ellipsis,
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

/** Slim orb + live status row shown once a conversation exists. */
@Composable
private fun CompactHeader(state: ArkaUiState, level: Float) {
    // A small glass pill holding the orb, the status and the waveform.
    Row(Modifier.fillMaxWidth().height(64.dp)
            .glass(RoundedCornerShape(32.dp), true, 0.dp)
            .padding(horizontal = 10.dp), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
        // The level passed in already carries the speaking floor from ConversationView.
        Orb(44.dp, live = state.status != ArkaStatus.IDLE || state.handsFree, level = level)
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.Start) {
            Text(
                statusText(state),
                style = text(14.sp, 600),
            )
            // A live partial transcript takes priority over the summarizing hint; both never show
            // at the same time.
            if (state.partial.isNotEmpty()) {
                Text(
                    state.partial,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = text(13.sp, alpha = .85f),
                )
            } else if (state.summarizing) {
                Text("merangkum ingatan…", style = text(12.sp, alpha = .7f))
            }
        }
        // Waveform only while listening or speaking, in a fixed-size box.
        if (state.status == ArkaStatus.LISTENING || state.status == ArkaStatus.SPEAKING) {
            Waveform(level, true, Modifier.size(84.dp, 28.dp))
        }
    }
}

/**
 * Builds the lazy list in this order: the filtered messages, an optional thinking bubble, an
 * optional widget deck, then a tail item that is always present for the confirmation panel and
 * notice.
 */
@Composable
private fun Messages(state: ArkaUiState, model: ArkaViewModel, messages: List<ArkaMessage>, onCopy: (String) -> Unit, modifier: Modifier) {
    val list = rememberLazyListState()
    // The thinking bubble disappears as soon as the last visible message is ARKA's. A streamed
    // answer therefore replaces the bubble instead of appearing beside it.
    val thinking = state.status == ArkaStatus.THINKING && messages.lastOrNull()?.role != ArkaRole.ARKA
    val widgets = state.widgets
    // Counts every row so the last index is the tail. For example, 5 messages with widgets while
    // thinking gives 5+1+1+1 = 8 rows, and the scroll target is index 7.
    val total = messages.size + (if (widgets.isNotEmpty()) 1 else 0) + (if (thinking) 1 else 0) + 1

    // Follow new output to the last row.
    LaunchedEffect(messages.size, messages.lastOrNull()?.text?.length, widgets.firstOrNull()?.id, thinking, state.pendingAction) {
        // Each key change restarts the effect and cancels any scroll still in progress. The keys
        // cover a new message, a growing last text while streaming, a new first widget, the
        // thinking flag and a pending action.
        list.animateScrollToItem((total - 1).coerceAtLeast(0))
    }

    LazyColumn(
        modifier.fillMaxWidth(),
        state = list,
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // Message ids are used as lazy keys, so they must be unique. They must also differ from
        // the fixed keys "thinking", "widgets" and "tail", because LazyColumn rejects duplicate
        // keys.
        items(messages, key = { it.id }) { m ->
            when (m.role) {
                ArkaRole.USER -> UserBubble(m.text)
                ArkaRole.ARKA -> ArkaBubble(m.text, onCopy)
                // Any other role draws nothing; SYSTEM messages never reach this point because of
                // the filter upstream.
                ArkaRole.TOOL -> ToolChip(m)
                else -> {}
            }
        }

        if (thinking) item(key = "thinking") { ThinkingBubble(state.warming) }

        // Generated widgets share a single row as one deck.
        if (widgets.isNotEmpty()) item(key = "widgets") {
            // widgetActions is fetched once per model instance while this row stays composed, not
            // on every recomposition.
            val actions = remember(model) { model.widgetActions() }
            WidgetDeck(widgets, actions)
        }

        item(key = "tail") {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.Start) {
                // A pending action waits for an explicit confirmation.
                val consequence = state.pendingAction
                // The pending action text becomes a question with its first letter capitalized:
                // "delete task" is shown as "Delete task?".
                if (consequence != null) {
                    GlassBox(Modifier.fillMaxWidth(), radius = 24.dp) {
                        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.Start) {
                            Text(
                                "PERLU KONFIRMASI",
                                style = mono(11.sp, 600, Amber, letterSpacing = 1.8.sp),
                            )
                            Text(
                                "${consequence.replaceFirstChar { it.uppercaseChar() }}?",
                                style = text(16.sp, 600),
                            )
                            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                                // The two chips call the same confirm and cancel paths on the
                                // model that the hint below says a spoken or typed reply can also
                                // trigger.
                                GlassChip("Ya, jalankan", onClick = { model.confirmPending() })
                                GlassChip("Batal", onClick = { model.cancelPending() })
                            }
                            Text(
                                "atau jawab “ya” / “batal”",
                                style = text(12.sp, alpha = .65f),
                            )
                        }
                    }
                }

                // The notice sits in the tail row, so the auto-scroll, which always targets the
                // tail, brings it into view.
                if (state.notice.isNotEmpty()) {
                    Text(
                        state.notice,
                        Modifier.padding(horizontal = 6.dp),
                        style = text(13.sp, color = Amber),
                    )
                }
                // Trailing space below the last tail content in the list.
                Spacer(Modifier.height(4.dp))
            }
        }
    }
}

/**
 * Shows a thinking indicator in the same hud shape and fill as ArkaBubble. When warming, it adds a
 * note that the first reply after opening takes about 45 seconds.
 */
@Composable
private fun ThinkingBubble(showWarmingHint: Boolean) {
    // Same panel shape and palette as ARKA's answer bubble.
    Column(
        Modifier.padding(start = 4.dp)
            .hud(RoundedCornerShape(6.dp, 20.dp, 20.dp, 20.dp), Orbit.hullElevated.copy(alpha = .92f), Orbit.lime.copy(alpha = .3f))
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        ThinkingDots(if (showWarmingHint) "Menyiapkan ingatan ARKA…" else "Berpikir…")
        if (showWarmingHint) {
            Text(
                "Pertama kali setelah dibuka butuh ±45 detik; berikutnya cepat.",
                style = text(12.sp, alpha = .6f),
            )
        }
    }
}

/**
 * Aligns the user's text to the end edge, at most 290 dp wide, with a sharper bottom-end corner
 * and lime fill.
 */
@Composable
private fun UserBubble(text: String) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.End,
        verticalAlignment = Alignment.Top,
    ) {
        Text(
            text = text,
            modifier = Modifier
                .widthIn(max = 290.dp)
                .clip(RoundedCornerShape(20.dp, 20.dp, 6.dp, 20.dp))
                .background(Orbit.lime)
                .padding(horizontal = 14.dp, vertical = 10.dp),
            style = text(size = 15.sp, weight = 600, color = Orbit.onLime),
        )
    }
}

@Composable
private fun ArkaBubble(text: String, onCopy: (String) -> Unit) {
    // displayText runs first and groupThousands runs on its result. The rendered markdown and the
    // copied text are both this transformed string, not the raw message.
    val shown = groupThousands(ArkaText.displayText(text))

    Column(Modifier.fillMaxWidth().padding(end = 24.dp), verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.Start) {
        Row(Modifier.padding(start = 4.dp), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
            // Small orb mark plus the assistant's name.
            Orb(18.dp)
            Text("ARKA", style = mono(12.sp, 600, letterSpacing = 1.8.sp))
        }
        Box(
            // Sharp top-start corner marks ARKA's side of the conversation.
            Modifier.hud(RoundedCornerShape(6.dp, 20.dp, 20.dp, 20.dp), Orbit.hullElevated.copy(alpha = .92f)),
            contentAlignment = Alignment.TopStart,
        ) {
            Column(Modifier.padding(start = 14.dp, top = 11.dp, end = 8.dp, bottom = 4.dp), horizontalAlignment = Alignment.Start) {
                // SelectionContainer lets the user select part of the answer, in addition to
                // copying all of it.
                SelectionContainer {
                    MarkdownText(shown, text(15.sp).copy(lineHeight = 22.sp), Modifier.padding(end = 6.dp))
                }
                // Inline copy button for the whole answer.
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.Top) {
                    // clip comes before clickable so the ripple stays circular, and padding comes
                    // after so the whole 32 dp circle is the touch target around the smaller
                    // glyph.
                    Icon(
                        Icons.Rounded.ContentCopy,
                        "Salin jawaban",
                        Modifier.size(32.dp).clip(CircleShape).clickable { onCopy(shown) }.padding(8.dp),
                        Orbit.mist,
                    )
                }
            }
        }
    }
}

/** "Rp7000000" reads as garbage at a glance; group BARE 5-9 digit runs ("7000000" →
 *  "7.000.000"). Phones, times ("07:30"), dates ("15/01/2024"), decimals and shorter
 *  numbers are left alone. */
fun groupThousands(s: String): String =
    BARE_NUMBER.replace(s) { match ->
        match.value.reversed().chunked(3).joinToString(".").reversed()
    }

/**
 * Matches a run of 5 to 9 digits that is not preceded by a digit or any of . , + / : - and is not
 * followed by a digit, / or :, or by . or , plus a digit. A run of 10 or more digits never
 * matches, because every cut point touches a digit. A sentence-ending period still allows a match:
 * "70000." becomes "70.000.". Grouping reverses the run, cuts it into threes and reverses back:
 * "7000000" → "0000007" → "000.000.7" → "7.000.000".
 */
private val BARE_NUMBER = Regex("""(?<![\d.,+/:-])\d{5,9}(?![\d/:]|[.,]\d)""")

/** Compact row for a tool call: its label and the result detail. */
@Composable
private fun ToolChip(m: ArkaMessage) {
    // Expects "name detail" text. If there is no space, substringAfter returns the whole text, so
    // the detail repeats the name. "set_timer ✓ 10 menit" gives the name set_timer and the detail
    // "10 menit" once the leading mark and spaces are removed.
    val name = m.text.substringBefore(' ')
    val detail = m.text.substringAfter(' ').removePrefix("✓").removePrefix("✗").trim()
    // Unknown tool names fall back to a check icon and use the raw name as the label.
    val (icon, label) = toolLabel(name)
    // The colour comes from m.ok, not from the ✓ or ✗ mark stripped above.
    val accent = if (m.ok) Mint else Amber
    Row(
        modifier = Modifier
            .padding(start = 4.dp, end = 40.dp)
            .clip(CircleShape)
            .background(accent.copy(alpha = .14f))
            .padding(horizontal = 10.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // A failed call always shows the error icon, whatever the tool's own icon is.
        Icon(if (m.ok) icon else Icons.Rounded.ErrorOutline, null, modifier = Modifier.size(15.dp), tint = accent)
        Text(
            "$label · $detail",
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            style = text(12.sp, 500, color = accent),
        )
    }
}

/** One icon and label per kind of tool. */
private fun toolLabel(name: String): Pair<ImageVector, String> = when (name) {
    "set_alarm" -> Icons.Rounded.Alarm to "Alarm"
    "set_timer" -> Icons.Rounded.Timer to "Timer"
    "add_task", "list_tasks", "complete_task", "delete_task" -> Icons.Rounded.TaskAlt to "To-do"
    "calculate" -> Icons.Rounded.Calculate to "Menghitung"
    "remember", "recall", "forget" -> Icons.Rounded.Psychology to "Ingatan"
    "show_widget", "show_choices", "show_card", "show_checklist", "show_table" -> Icons.Rounded.Widgets to "Widget"
    "show_chart" -> Icons.Rounded.BarChart to "Grafik"
    "flashlight" -> Icons.Rounded.FlashlightOn to "Senter"
    "open_app" -> Icons.Rounded.Apps to "Membuka"
    else -> Icons.Rounded.CheckCircleOutline to name
}

/**
 * Level‑reactive mirrored bar waveform with traveling sine motion.
 */
@Composable
fun Waveform(level: Float, active: Boolean, modifier: Modifier) {
    // phase sweeps from 0 to 2π linearly every 1400 ms and restarts, which drives the travelling
    // motion.
    val t = rememberInfiniteTransition(label = "wave")
    val phase by t.animateFloat(0f, (2 * PI).toFloat(), infiniteRepeatable(tween(1400, easing = LinearEasing), RepeatMode.Restart), label = "wave")
    // The level is clamped to 0 to 1 and smoothed over 90 ms. When active is false, the bars
    // settle to their idle height.
    val eased by animateFloatAsState(if (active) level.coerceIn(0f, 1f) else 0f, tween(90), label = "lvl")
    Canvas(modifier) {
        // The width is split into 24 slots, and each bar fills half its slot, centred. At a 240 px
        // width the slots are 10 px and each bar is 5 px wide, starting 2.5 px into its slot.
        val n = 24
        val barW = size.width / n
        val gap = barW * 0.5f
        for (i in 0 until n) {
            val x = i.toFloat()
            // taper peaks near 1 for the middle bars and drops to about 0.065 at each end, giving
            // the lens-shaped outline.
            val taper = sin((i + 0.5) * PI / n).toFloat()
            // wiggle stays between 0 and 1. Doubling phase runs two wave cycles per loop, and the
            // 0.7 step per bar shifts neighbouring bars out of sync.
            val wiggle = 0.5f + 0.5f * sin((phase * 2f + x * 0.7f).toDouble()).toFloat()
            // The 0.15 term keeps some motion at zero level, and the 0.12 offset keeps every bar
            // visible. Heights range from about 0.12 of the canvas up to about 1.12 for middle
            // bars at full level and peak wiggle.
            val amp = (0.15f + 0.85f * eased) * taper * (0.4f + 0.6f * wiggle) + 0.12f
            val h = size.height * amp
            // Alpha follows the taper, from about 0.58 at the ends to about 1 in the middle.
            val a = 0.55f + 0.45f * taper
            // Each bar is centred vertically, so it grows up and down equally, which gives the
            // mirrored look.
            val top = (size.height - h) / 2f
            drawRoundRect(
                color = Color.White.copy(alpha = a),
                topLeft = Offset(x * barW + gap / 2f, top),
                size = Size(barW - gap, h),
                cornerRadius = CornerRadius((barW - gap) / 2f),
            )
        }
    }
}
