@file:JvmName("ResearchUiKt")

package com.calteto.arka.launcher.miniapps.research

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calteto.arka.launcher.ui.Orbit
import com.calteto.arka.launcher.ui.mono
import com.calteto.arka.launcher.ui.text

private val Tint = Color(0xFF8CF5C8)
private val Warn = Color(0xFFFFC46B)

@Composable
private fun SourceRow(src: Source, r: Research, context: Context, pencilan: Boolean) {
    // The same colour fills the number badge and the state label, so both always agree. Unlisted
    // states fall back to Mist.
    val c = when (src.state) {
        SrcState.USEFUL -> Orbit.lime
        SrcState.READING -> Orbit.ice
        SrcState.FAILED -> Warn
        else -> Orbit.mist
    }
    // Clipping comes before clickable, so the press ripple keeps the rounded corners.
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
            // With fill = false the domain shrinks and ellipsizes, and the Spacer pushes the state
            // label to the row's end.
            Text(src.domain, style = text(13.sp, 600), maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f, fill = false))
            Text(src.kind.uppercase(), style = mono(9.sp, 600, Tint, 1.sp))
            Spacer(Modifier.weight(1f))
            Text(src.state.label, style = mono(10.sp, 500, c))
        }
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
        // The number line appears only for numeric research and only for sources in the USEFUL
        // state. Sources in other states never show it, even when they carry a value.
        if (r.numeric && src.state == SrcState.USEFUL) {
            val nText = if (v != null) {
                val base = ResearchText.format(v, r.rupiah, r.unit)
                // A condition other than "sesuai" takes precedence over the outlier tag, so a
                // source that is both shows only its condition. For example, "tidak_terbukti" is
                // shown as " · tidak terbukti".
                val tag = when {
                    src.cond != "sesuai" -> " · ${src.cond.replace('_', ' ')}"
                    pencilan -> " · pencilan"
                    else -> ""
                }
                base + tag
            } else {
                // A missing value only explains itself when the condition is "tidak_terbukti". Any
                // other condition just shows "tanpa angka".
                if (src.cond == "tidak_terbukti") "angka model tidak ada di halaman, diabaikan" else "tanpa angka"
            }
            // The number is drawn in Lime only when the value exists, the condition is "sesuai"
            // and the source is not an outlier. Anything else is drawn in Mist.
            Text(
                nText,
                style = mono(
                    11.sp, 600,
                    if (v != null && src.cond == "sesuai" && !pencilan) Orbit.lime else Orbit.mist,
                ),
            )
        }
        if (src.why.isNotBlank())
            Text(src.why, style = text(11.sp, alpha = 0.5f))
    }
}
