package com.calteto.arka.launcher.miniapps

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.calteto.arka.launcher.ui.GlassChip
import com.calteto.arka.launcher.ui.GlassIconButton
import com.calteto.arka.launcher.ui.Orbit
import com.calteto.arka.launcher.ui.SectionLabel
import com.calteto.arka.launcher.ui.hud
import com.calteto.arka.launcher.ui.mono
import com.calteto.arka.launcher.ui.text

/** Warna aksen bersama semua mini app. */
val MiniAccent = Orbit.lime

@get:JvmName("miniAccent")
val miniAccent = MiniAccent

/** Kepala layar mini app: tombol kembali, judul (dengan [eyebrow] di atas dan [subtitle] di bawah), aksi di kanan. */
@Composable
fun Header(
    title: String,
    subtitle: String = "",
    onBack: () -> Unit,
    trailing: @Composable RowScope.() -> Unit = {},
    eyebrow: String = "",
    actions: @Composable RowScope.() -> Unit = trailing,
) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        GlassIconButton(Icons.AutoMirrored.Rounded.ArrowBack, "Kembali", onBack)
        Column(Modifier.weight(1f)) {
            if (eyebrow.isNotEmpty()) Text(eyebrow, style = mono(10.sp, 600, MiniAccent, 1.2.sp), maxLines = 1)
            Text(title, style = text(20.sp, 700), maxLines = 1, overflow = TextOverflow.Ellipsis)
            if (subtitle.isNotEmpty()) Text(subtitle, style = mono(11.sp), maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        CompositionLocalProvider(LocalContentColor provides Orbit.bone) { actions() }
    }
}

/** Aksi kecil berikon di bawah hasil. */
@Composable
fun SmallAction(icon: ImageVector, label: String, onClick: () -> Unit) = GlassChip(label, icon = icon, onClick = onClick)

/** Tiga titik berdenyut dengan keterangan langkah yang sedang berjalan. */
@Composable
fun ThinkingDots(label: String) {
    val phase by rememberInfiniteTransition("dots")
        .animateFloat(0f, 3f, infiniteRepeatable(tween(900, easing = LinearEasing)), label = "phase")
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(5.dp)) {
        repeat(3) { i ->
            Box(Modifier.size(6.dp).clip(CircleShape).background(MiniAccent.copy(alpha = if (phase.toInt() == i) 1f else 0.3f)))
        }
        Text(label, Modifier.padding(start = 6.dp), style = text(13.sp, alpha = 0.75f))
    }
}

/** Dialog konfirmasi: [onDismiss] untuk batal, [onConfirm] untuk lanjut. */
@Composable
fun ConfirmDialog(
    title: String,
    message: String = "",
    confirmLabel: String = "OK",
    onDismiss: () -> Unit,
    body: String = message,
    confirm: String = confirmLabel,
    onConfirm: () -> Unit,
) {
    Dialog(onDismissRequest = onDismiss) {
        Column(
            Modifier.fillMaxWidth().hud(RoundedCornerShape(24.dp), Color(0xF20D1117), Orbit.wire).padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(title, style = text(18.sp, 700))
            Text(body, style = text(14.sp, alpha = 0.8f))
            Row(Modifier.fillMaxWidth(), Arrangement.spacedBy(8.dp, Alignment.End), Alignment.CenterVertically) {
                GlassChip("Batal", onClick = onDismiss)
                Text(
                    confirm,
                    Modifier.clip(CircleShape).background(MiniAccent).clickable(role = Role.Button, onClick = onConfirm)
                        .padding(horizontal = 16.dp, vertical = 8.dp),
                    style = text(14.sp, 700, Orbit.onLime),
                )
            }
        }
    }
}

/** Kolom teks mini app; [onSend] (atau [onDone]) dijalankan oleh tombol kirim keyboard. */
@Composable
fun LabTextField(
    value: String,
    onChange: (String) -> Unit,
    placeholder: String = "",
    singleLine: Boolean = true,
    minHeight: Dp = 0.dp,
    hint: String = placeholder,
    multiline: Boolean = !singleLine,
    onDone: (() -> Unit)? = null,
    onSend: (() -> Unit)? = onDone,
) {
    Box(
        Modifier.fillMaxWidth().heightIn(min = minHeight)
            .hud(RoundedCornerShape(16.dp), Orbit.hullElevated.copy(alpha = 0.9f))
            .padding(horizontal = 14.dp, vertical = 12.dp),
    ) {
        if (value.isEmpty()) Text(hint, style = text(15.sp, alpha = 0.5f))
        BasicTextField(
            value, onChange, Modifier.fillMaxWidth(),
            textStyle = text(15.sp, 500),
            singleLine = !multiline,
            cursorBrush = SolidColor(MiniAccent),
            keyboardOptions = KeyboardOptions(imeAction = if (onSend != null) ImeAction.Send else ImeAction.Default),
            keyboardActions = KeyboardActions { onSend?.invoke() },
        )
    }
}

/** Kolom pencarian. */
@Composable
fun SearchBar(query: String, placeholder: String, onChange: (String) -> Unit) = LabTextField(query, onChange, placeholder)

/** Pilihan berbentuk kapsul; yang terpilih diisi warna aksen. */
@Composable
fun Choice(label: String, selected: Boolean, onClick: () -> Unit) {
    Text(
        label,
        Modifier.hud(CircleShape, if (selected) MiniAccent else Orbit.hullElevated, if (selected) MiniAccent else Orbit.wire)
            .selectable(selected, role = Role.RadioButton, onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 8.dp),
        style = text(13.sp, if (selected) 700 else 500, if (selected) Orbit.onLime else Orbit.bone),
    )
}

/** Tombol utama selebar layar; saat [working] tampil sebagai tombol henti. */
@Composable
fun RunButton(
    running: Boolean = false,
    enabled: Boolean,
    label: String,
    icon: ImageVector,
    busy: Boolean = running,
    working: Boolean = busy,
    onClick: () -> Unit,
) {
    val fill = if (enabled && !working) MiniAccent else Orbit.hullElevated
    val ink = if (!enabled) Orbit.mist else if (working) MiniAccent else Orbit.onLime
    Row(
        Modifier.fillMaxWidth().height(52.dp).hud(CircleShape, fill, if (working) MiniAccent else Orbit.wire)
            .clickable(enabled, role = Role.Button, onClick = onClick),
        Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
        Alignment.CenterVertically,
    ) {
        Icon(icon, null, Modifier.size(20.dp), tint = ink)
        Text(label, style = text(15.sp, 700, ink), maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

/** Penggeser berlabel dengan nilai terbaca di kanan. */
@Composable
fun LabSlider(label: String, valueText: String, value: Float, range: ClosedFloatingPointRange<Float>, onChange: (Float) -> Unit) {
    Column {
        Row(Modifier.padding(horizontal = 6.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(label, style = text(14.sp, 600))
            Spacer(Modifier.weight(1f))
            Text(valueText, style = mono(12.sp, 500, MiniAccent))
        }
        Slider(
            value, onChange, valueRange = range,
            colors = SliderDefaults.colors(thumbColor = MiniAccent, activeTrackColor = MiniAccent, inactiveTrackColor = Orbit.wire),
        )
    }
}

/** Kelompok isian dengan label bagian. */
@Composable
fun Section(title: String, content: @Composable ColumnScope.() -> Unit) {
    Column(
        Modifier.fillMaxWidth().hud(RoundedCornerShape(22.dp), Orbit.hull.copy(alpha = 0.88f)).padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        SectionLabel(title)
        content()
    }
}
