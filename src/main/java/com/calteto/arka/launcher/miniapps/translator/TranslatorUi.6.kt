package com.calteto.arka.launcher.miniapps.translator

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.VolumeUp
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.ScreenRotation
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.calteto.arka.launcher.ui.GlassIconButton
import com.calteto.arka.launcher.ui.Orbit
import com.calteto.arka.launcher.ui.mono
import com.calteto.arka.launcher.ui.text

private val Me = Orbit.ice
private val Them = Color(0xFFFFD86B)

/**
 * Full-screen dialog showing one translated turn, with buttons to turn it
 * 180° for the person opposite, read it aloud and close it.
 */
@Composable
private fun BigView(turn: Turn, onSpeak: () -> Unit, onClose: () -> Unit) {
    // My own turns open already rotated 180°, so their translation faces the person opposite; the
    // other side's turns open upright. The flag is keyed on nothing, so it survives recomposition
    // until this dialog leaves composition.
    var flipped by remember { mutableStateOf(turn.side == Side.ME) }
    val accent = if (turn.side == Side.ME) Me else Them
    // Without usePlatformDefaultWidth = false the dialog would keep the platform's narrow width
    // instead of filling the screen.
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
            // weight(1f) takes all height left over by the button row, keeping the buttons at the
            // bottom. Only this column rotates, so the buttons stay upright for the holder.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .rotate(if (flipped) 180f else 0f),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // For my turns the header shows turn.lang with its flag; for the other side it is
                // always Indonesian.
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
            // Buttons are 52dp, 10dp apart, centred as a group.
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp, Alignment.CenterHorizontally),
                verticalAlignment = Alignment.Top,
            ) {
                GlassIconButton(Icons.Rounded.ScreenRotation, if (flipped) "Putar balik" else "Putar 180°",
                    { flipped = !flipped }, 52.dp)
                GlassIconButton(Icons.AutoMirrored.Rounded.VolumeUp, "Bacakan", onSpeak, 52.dp)
                GlassIconButton(Icons.Rounded.Close, "Tutup", onClose, 52.dp)
            }
        }
    }
}
