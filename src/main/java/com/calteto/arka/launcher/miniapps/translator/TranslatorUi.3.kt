package com.calteto.arka.launcher.miniapps.translator

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Mic
import androidx.compose.material.icons.rounded.Stop
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calteto.arka.launcher.miniapps.ModelPhase
import com.calteto.arka.launcher.miniapps.scribe.ScribeAudio
import com.calteto.arka.launcher.ui.Orbit
import com.calteto.arka.launcher.ui.hud
import com.calteto.arka.launcher.ui.text

// Speak button: a pill with a pulsing circle that shows a microphone or a stop icon, and two
// labels whose text and weight change with whether recording is active.
@Composable
private fun SpeakButton(
    who: String, lang: String, color: Color, on: Boolean,
    st: TranslatorState, modifier: Modifier, onClick: () -> Unit,
) {
    // Enabled only when the model is READY and nothing is working. While one button records, every
    // other speak button turns off, but the recording one stays tappable so it can be stopped.
    val ready = st.phase == ModelPhase.READY && st.working == null &&
        (st.recording == null || on)
    // Scale follows the input level only while recording. For example, a level of 0.5 gives 1 +
    // 0.4 × 0.5 = 1.2. When not recording it eases back to 1.
    val swell by animateFloatAsState(if (on) 1f + 0.4f * st.level else 1f, label = "swell")
    Row(
        modifier
            .height(64.dp)
            .hud(
                RoundedCornerShape(32.dp),
                if (on) color else color.copy(alpha = if (ready) 0.14f else 0.05f),
                color.copy(alpha = if (ready) 0.6f else 0.2f),
            )
            .clickable(
                enabled = ready, onClickLabel = if (on) "Selesai bicara" else "Bicara: $lang",
                role = Role.Button, onClick = onClick,
            )
            .padding(horizontal = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // When recording, the pill is filled with the full color, so the circle uses a translucent
        // dark tint to stand out.
        Box(
            Modifier
                .size(38.dp)
                .scale(swell)
                .clip(CircleShape)
                .background(if (on) Orbit.void.copy(alpha = 0.25f) else color.copy(alpha = if (ready) 1f else 0.3f)),
            contentAlignment = Alignment.Center,
        ) {
            // The icon has no description of its own because the clickable row already gives the
            // action label.
            Icon(
                if (on) Icons.Rounded.Stop else Icons.Rounded.Mic,
                null, Modifier.size(20.dp), Orbit.void,
            )
        }
        Column {
            // While recording, the speaker name is replaced by the elapsed recording time.
            Text(
                if (on) "Selesai · ${ScribeAudio.stamp(st.recordedSec)}" else who,
                style = text(15.sp, 700, if (on) Orbit.void else Orbit.bone, if (ready) 1f else 0.5f),
            )
            Text(
                lang,
                style = text(12.sp, if (on) 600 else 400, if (on) Orbit.void else Orbit.bone, if (ready) 0.8f else 0.4f),
            )
        }
    }
}
