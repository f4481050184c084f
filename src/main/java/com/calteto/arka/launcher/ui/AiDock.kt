/*
 * Renders the launcher's bottom dock, which switches between a voice bar and a typed-input capsule
 * according to the caller's typing flag. AiDock only chooses the branch. VoiceDock reads status,
 * levels and flags from the UI state to pick an accent colour, a status line, waveforms and a
 * floating mic button. TypeDock keeps its own draft text and hands finished input to the view
 * model. Control returns through callbacks: the keyboard glyph and the typed dock's close and send
 * actions call onTyping, while the mic and settings glyphs pass straight through to the caller.
 */
package com.calteto.arka.launcher.ui

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.Send
import androidx.compose.material.icons.rounded.Keyboard
import androidx.compose.material.icons.rounded.Mic
import androidx.compose.material.icons.rounded.Stop
import androidx.compose.material.icons.rounded.Tune
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calteto.arka.ArkaStatus
import com.calteto.arka.ArkaUiState
import com.calteto.arka.ArkaViewModel

/**
 * The bottom dock. One element, two personalities:
 *
 *  - VOICE: a floating pill. Ketik glyph left, the active mic core floats above
 *    the bar's centre, Atur glyph right. While listening, a waveform driven by
 *    mic amplitude flanks the core; while ARKA speaks, the bars wave too.
 *  - TYPE: the pill morphs into an input capsule in place (AnimatedContent) —
 *    same bottom-anchored form, no dialog, no navigation.
 *
 * While waiting for the wake word the status line says MENUNGGU "HEI ARKA".
 */
@Composable
fun AiDock(
    s: ArkaUiState,
    vm: ArkaViewModel,
    typing: Boolean,
    onTyping: (Boolean) -> Unit,
    onMic: () -> Unit,
    onSettings: () -> Unit,
) {
    // During the swap both contents are composed at once: the incoming one fades in over 180 ms
    // while the outgoing one fades out over 120 ms. Typing mode belongs to the caller, so this
    // composable never changes it directly and only asks for changes through onTyping.
    AnimatedContent(
        targetState = typing,
        transitionSpec = {
            fadeIn(tween(180)) togetherWith fadeOut(tween(120))
        },
        label = "dock",
    ) { isTyping ->
        if (isTyping) {
            // TypeDock gets the view model instead of the state because it only submits text
            // through sendTyped. Its draft is remembered inside this branch, so it goes away when
            // the branch leaves composition after switching back to voice.
            TypeDock(model = vm, onClose = { onTyping(false) })
        } else {
            VoiceDock(
                state = s,
                onKeyboard = { onTyping(true) },
                onMic = onMic,
                onSettings = onSettings,
            )
        }
    }
}

/** Human status line shown above the dock — covers every hands-free state. */
private fun dockStatus(state: ArkaUiState): String = when (state.status) {
    // The when has no else branch, so every ArkaStatus value needs a case here. LISTENING splits
    // on the wake-wait flag and THINKING on the warm-up flag, so each of those phases gets its own
    // text.
    ArkaStatus.LISTENING -> if (state.waitingForWake) "MENUNGGU “HEI ARKA”" else "MENDENGARKAN · KETUK UNTUK SELESAI"
    ArkaStatus.THINKING -> if (state.warming) "MENYIAPKAN INGATAN…" else "BERPIKIR · KETUK UNTUK BERHENTI"
    ArkaStatus.SPEAKING -> "BERBICARA · KETUK UNTUK BERHENTI"
    // The IDLE text depends only on handsFree.
    ArkaStatus.IDLE -> if (state.handsFree) "SIAP MENDENGAR" else "KETUK UNTUK BICARA"
}

@Composable
private fun VoiceDock(
    state: ArkaUiState,
    onKeyboard: () -> Unit,
    onMic: () -> Unit,
    onSettings: () -> Unit,
) {
    // busy covers the two states in which ARKA is producing output. It switches the mic icon to
    // Stop, and together with listening it sets the stop label on the mic button.
    val busy = state.status == ArkaStatus.THINKING || state.status == ArkaStatus.SPEAKING
    val listening = state.status == ArkaStatus.LISTENING
    // Listening and idle use theme colours, and both output states share one fixed colour. This
    // accent tints the status text, the bar outline, the halo and the button face, so all of them
    // change together when the status changes.
    val accent = when (state.status) {
        ArkaStatus.LISTENING -> Orbit.ice
        ArkaStatus.THINKING, ArkaStatus.SPEAKING -> Color(0xFFFF8A5C)
        ArkaStatus.IDLE -> Orbit.lime
    }

    Column(
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = dockStatus(state),
            style = mono(10.sp, 600, accent, 1.6.sp),
        )

        // The 96 dp box is taller than the 72 dp bar pinned to its bottom, which leaves 24 dp
        // above the bar. MicCore (84 dp) is pinned to the top, so its centre at 42 dp sits 18 dp
        // below the bar's top edge and the button straddles that edge.
        Box(
            modifier = Modifier.fillMaxWidth().height(96.dp),
            contentAlignment = Alignment.BottomCenter,
        ) {
            // The pill bar — glyphs + the wave that floats up to the core.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(72.dp)
                    .hud(RoundedCornerShape(28.dp), Orbit.hull.copy(alpha = 0.94f), accent.copy(alpha = 0.35f))
                    .padding(horizontal = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The two 64 dp glyph columns have fixed widths and the weighted centre box takes
                // the rest, which keeps the gap centred under the core.
                DockAction(Icons.Rounded.Keyboard, "Ketik", onKeyboard)

                // Centre gap — while listening or speaking, two live waveforms
                // straddle the core.
                Box(Modifier.weight(1f).height(36.dp), contentAlignment = Alignment.Center) {
                    if (listening || state.status == ArkaStatus.SPEAKING) {
                        Row(
                            modifier = Modifier.fillMaxSize(),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.Top,
                        ) {
                            // Listening uses the raw mic level. Speaking floors voiceLevel at 0.12
                            // so the bars never go flat in quiet stretches of speech; for example,
                            // a level of 0.05 becomes 0.12. Both waveforms receive the same
                            // arguments.
                            val amp = if (listening) state.micLevel else state.voiceLevel.coerceAtLeast(0.12f)
                            Waveform(amp, true, Modifier.width(64.dp).height(30.dp))
                            Waveform(amp, true, Modifier.width(64.dp).height(30.dp))
                        }
                    }
                }

                DockAction(Icons.Rounded.Tune, "Atur", onSettings)
            }

            // The core mic button, floating on the bar's top edge.
            MicCore(
                state = state,
                accent = accent,
                busy = busy,
                onMic = onMic,
                modifier = Modifier.align(Alignment.TopCenter),
            )
        }
    }
}

@Composable
private fun DockAction(vector: ImageVector, label: String, onClick: () -> Unit) {
    // Clipping before clickable keeps the ripple inside the rounded 18 dp shape. The icon has no
    // description because clickable merges the visible uppercased label text into the button's
    // semantics.
    Column(
        modifier = Modifier
            .width(64.dp)
            .clip(RoundedCornerShape(18.dp))
            .clickable(
                onClickLabel = label,
                role = Role.Button,
                onClick = onClick,
            )
            .padding(vertical = 6.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(
            modifier = Modifier.size(38.dp).hud(CircleShape, Orbit.hullElevated, Orbit.wire),
            contentAlignment = Alignment.Center,
        ) {
            Icon(vector, contentDescription = null, tint = Orbit.bone, modifier = Modifier.size(20.dp))
        }
        Text(label.uppercase(), style = mono(9.sp, 600, Orbit.mist, 1.sp))
    }
}

/**
 * The core mic button with its live halo: an arc fed by mic amplitude while
 * listening, a rotating wedge while thinking/speaking, a soft breath when idle
 * in hands-free mode. Time-driven draws never round-trip through ViewModel state.
 */
@Composable
private fun MicCore(
    state: ArkaUiState,
    accent: androidx.compose.ui.graphics.Color,
    busy: Boolean,
    onMic: () -> Unit,
    modifier: Modifier,
) {
    // alive is true in every non-idle status. Its only use is to gate the breathing glow, so
    // breathing shows only when idle and hands-free.
    val listening = state.status == ArkaStatus.LISTENING
    val alive = listening || state.status == ArkaStatus.THINKING || state.status == ArkaStatus.SPEAKING

    // Both infinite transitions run as long as MicCore is composed, whatever the status, and the
    // draw code ignores their values in states that do not use them. spin runs linearly from 0 to
    // 360 every 1400 ms and restarts, so the wedge turns at a steady speed.
    val transition = rememberInfiniteTransition(label = "core")
    val spin by transition.animateFloat(
        0f, 360f,
        infiniteRepeatable(tween(1400, easing = LinearEasing)), label = "spin",
    )
    val breatheTransition = rememberInfiniteTransition(label = "breathe")
    // breathe goes from 0 to 1 over 1600 ms and then reverses, giving a full in-and-out cycle of
    // 3200 ms.
    val breathe by breatheTransition.animateFloat(
        0f, 1f,
        infiniteRepeatable(tween(1600), RepeatMode.Reverse), label = "breathe",
    )
    // level clamps the mic level into 0..1 and smooths it with a 90 ms tween. Outside listening it
    // eases to 0, so the arc and glow settle instead of jumping.
    val level by animateFloatAsState(
        targetValue = if (listening) state.micLevel.coerceIn(0f, 1f) else 0f,
        animationSpec = tween(90), label = "level",
    )

    Box(
        modifier = modifier.size(84.dp),
        contentAlignment = Alignment.Center,
    ) {
        Canvas(Modifier.fillMaxSize()) {
            // With the 84 dp box, r is 42 dp. The arc is inset 0.14r and spans 1.72r, so its far
            // edge lands at 1.86r. That leaves the same 0.14r on the other side and keeps the arc
            // centred in the 2r canvas.
            val r = size.minDimension / 2f
            val arcStroke = 3.dp.toPx()
            val inset = r * 0.14f
            val arcSize = r * 1.72f

            // Ambient glow behind the button.
            val glowRadius = r * (0.82f + 0.18f * (if (listening) level else if (alive.not() && state.handsFree) breathe else 0f))
            // The glow radius ranges from 0.82r to r. While listening it adds 0.18r times level,
            // so a level of 0.5 gives 0.91r. In idle hands-free mode, breathing swings it between
            // 0.82r and r; otherwise it stays at 0.82r. The gradient itself always fades out at r,
            // so a smaller radius crops the outer glow.
            drawCircle(
                brush = Brush.radialGradient(
                    colors = listOf(accent.copy(alpha = 0.45f), Color.Transparent),
                    center = center, radius = r,
                ),
                radius = glowRadius,
            )
            drawCircle(
                color = accent.copy(alpha = 0.25f), radius = r * 0.86f,
                style = Stroke(width = 2.dp.toPx()),
            )

            when (state.status) {
                // The arc starts at the top (-90°) and sweeps 30° plus up to 330° more. Silence
                // draws a 30° stub, a level of 0.5 gives 195°, and a full level closes the circle
                // at 360°.
                ArkaStatus.LISTENING -> drawArc(
                    color = accent,
                    startAngle = -90f,
                    sweepAngle = 30f + level * 330f,
                    useCenter = false,
                    topLeft = Offset(inset, inset),
                    size = Size(arcSize, arcSize),
                    style = Stroke(width = arcStroke, cap = StrokeCap.Round),
                )
                // The sweep gradient rises from transparent to full accent over the first 30% of
                // the turn (108°) and then cuts off. Within the 110° arc the leading end is
                // therefore bright and the tail fades. Rotating the whole draw by spin carries the
                // gradient along with the arc.
                ArkaStatus.THINKING, ArkaStatus.SPEAKING -> {
                    withTransform({ rotate(spin, pivot = center) }) {
                        drawArc(
                            brush = Brush.sweepGradient(
                                0f to Color.Transparent,
                                0.3f to accent,
                                0.31f to Color.Transparent,
                            ),
                            startAngle = 0f, sweepAngle = 110f,
                            useCenter = false,
                            topLeft = Offset(inset, inset),
                            size = Size(arcSize, arcSize),
                            style = Stroke(width = arcStroke, cap = StrokeCap.Round),
                        )
                    }
                }
                // Idle draws no arc, so only the glow and the faint ring remain.
                ArkaStatus.IDLE -> Unit
            }
        }

        // The button face — solid, dead-center, always reachable.
        Box(
            modifier = Modifier
                .size(62.dp)
                .clip(CircleShape)
                .background(
                    Brush.radialGradient(
                        colors = listOf(Color.White.copy(alpha = 0.95f), accent),
                        radius = 120f,
                    )
                )
                .border(1.dp, Color.White.copy(alpha = 0.5f), CircleShape)
                .clickable(
                    onClickLabel = if (busy || listening) "Hentikan" else "Bicara",
                    role = Role.Button,
                    onClick = onMic,
                ),
            contentAlignment = Alignment.Center,
        ) {
            // While listening, the click label already says stop but the icon stays Mic. Stop
            // appears only in the two busy states.
            Icon(
                imageVector = if (busy) Icons.Rounded.Stop else Icons.Rounded.Mic,
                contentDescription = null,
                tint = Orbit.onLime,
                modifier = Modifier.size(28.dp),
            )
        }
    }
}

/** Typed input inside the pill frame — dock-morph, no dialog, no navigation. */
@Composable
private fun TypeDock(model: ArkaViewModel, onClose: () -> Unit) {
    // rememberSaveable keeps the draft across activity recreation while the typed dock stays open.
    var input by rememberSaveable { mutableStateOf("") }
    val focus = remember { FocusRequester() }
    // This runs once each time the typed dock enters composition, so the field gets focus right
    // after the morph. runCatching swallows the exception requestFocus throws if the requester is
    // not yet attached.
    LaunchedEffect(Unit) { runCatching { focus.requestFocus() } }

    // Blank or whitespace-only input is ignored. On a real send the text goes to the view model,
    // the draft is cleared, and onClose switches the dock back to voice, so every send ends typing
    // mode.
    fun send() {
        if (input.isNotBlank()) {
            model.sendTyped(input)
            input = ""
            onClose()
        }
    }

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(64.dp)
            .hud(RoundedCornerShape(26.dp), Orbit.hull.copy(alpha = 0.95f), Orbit.lime.copy(alpha = 0.4f))
            .padding(start = 8.dp, end = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Collapse back to the voice bar — the other half of the dock-morph.
        Box(
            modifier = Modifier
                .size(44.dp)
                .hud(CircleShape, Orbit.hullElevated, Orbit.wire)
                .clickable(onClickLabel = "Kembali ke suara", role = Role.Button, onClick = onClose),
            contentAlignment = Alignment.Center,
        ) {
            // In this dock the mic glyph means returning to the voice bar, unlike the talk action
            // on the mic core.
            Icon(Icons.Rounded.Mic, contentDescription = "Kembali ke suara", tint = Orbit.bone, modifier = Modifier.size(20.dp))
        }

        Box(Modifier.weight(1f), contentAlignment = Alignment.CenterStart) {
            // The placeholder check uses isEmpty, not isBlank, so typing only spaces hides the
            // hint while the send button stays disabled.
            if (input.isEmpty()) {
                Text("Ketik untuk ARKA…", style = text(15.sp, alpha = 0.5f))
            }
            BasicTextField(
                value = input,
                onValueChange = { input = it },
                modifier = Modifier.fillMaxWidth().focusRequester(focus),
                textStyle = text(15.sp, 500),
                singleLine = true,
                cursorBrush = SolidColor(Orbit.lime),
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Send),
                keyboardActions = KeyboardActions(onSend = { send() }),
            )
        }

        // Both the send button and the IME Send action go through send(). The button is also
        // disabled and greyed while the input is blank, so both paths apply the same rule.
        Box(
            modifier = Modifier
                .size(44.dp)
                .clip(CircleShape)
                .background(if (input.isBlank()) Orbit.hullElevated else Orbit.lime)
                .clickable(enabled = input.isNotBlank(), onClickLabel = "Kirim", role = Role.Button, onClick = ::send),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                Icons.AutoMirrored.Rounded.Send,
                contentDescription = "Kirim",
                tint = if (input.isBlank()) Orbit.mist else Orbit.onLime,
                modifier = Modifier.size(20.dp),
            )
        }
    }
}
