/*
 * Reusable Compose pieces for the launcher's screens. rememberIcon turns a dp size into pixels and
 * loads the app's bitmap on the IO dispatcher, reloading when the app, pixel size or icon style
 * changes. AppIcon shows that bitmap with a label, opens the app on tap, and on long press opens a
 * menu to toggle the dock, show app info or uninstall. The chip, round button, section label,
 * full-screen panel and text field share the glass modifier and the text/mono styles with the
 * Orbit palette, so screens built from them look alike.
 */
package com.calteto.arka.launcher.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.calteto.arka.launcher.AppEntry
import com.calteto.arka.launcher.AppRepository

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Komponen-komponen kecil yang dipakai ulang di seluruh launcher.

@Composable
fun rememberIcon(repo: AppRepository, app: AppEntry, size: Dp): ImageBitmap? {
    // The repository is asked for a pixel size, not dp; for example 60.dp at density 2.75 gives
    // 165 px.
    val density = LocalDensity.current
    val px = with(density) { size.roundToPx() }
    // The style is one of the keys below, so a new icon style makes every visible icon load again.
    val style by repo.getIconStyle().collectAsState()
    // The value starts as null and stays null until the load finishes. A change in app.key, px or
    // style cancels the running load and starts a new one.
    return produceState<ImageBitmap?>(initialValue = null, app.key, px, style) {
        // Loading runs on the IO dispatcher so decoding the icon does not block the UI thread.
        value = withContext(Dispatchers.IO) { repo.icon(app, px) }
    }.value
}

/** Ikon aplikasi siap pakai: gambar + label + ketuk (buka) + tahan (menu). */
@Composable
fun AppIcon(
    app: AppEntry,
    repo: AppRepository,
    onOpen: () -> Unit,
    inDock: Boolean,
    onToggleDock: () -> Unit,
    size: Dp = 60.dp,
    showLabel: Boolean = true,
) {
    // The bitmap is null while loading, so the image slot below stays empty on the first frames.
    val bitmap = rememberIcon(repo, app, size)
    // Each icon keeps its own menu flag, remembered across recompositions and false until a long
    // press.
    var menuOpen by remember { mutableStateOf(false) }
    val haptic = LocalHapticFeedback.current

    // The outer Box is the anchor the DropdownMenu opens against, so the menu appears at the icon.
    Box {
        // Clipping comes before combinedClickable, so the press ripple stays inside the 16dp
        // rounded corners. A long press gives haptic feedback, then opens the menu.
        Column(
            modifier = Modifier
                .clip(RoundedCornerShape(16.dp))
                .combinedClickable(
                    onClick = onOpen,
                    onLongClick = {
                        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                        menuOpen = true
                    },
                    onClickLabel = "Buka ${app.label}",
                    role = Role.Button,
                )
                .padding(2.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // The fixed-size box reserves the icon's space even while the bitmap is null, so the
            // label does not move when the image arrives.
            Box(Modifier.size(size), contentAlignment = Alignment.Center) {
                bitmap?.let {
                    Image(bitmap = it, contentDescription = null, modifier = Modifier.size(size))
                }
            }
            // The label is 14dp wider than the icon (60dp gives 74dp) and is cut to one line with
            // an ellipsis.
            if (showLabel) {
                Text(
                    app.label,
                    style = text(size = 12.sp, weight = 500).copy(shadow = SoftShadow),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.width(size + 14.dp),
                )
            }
        }

        // The menu is shown only while menuOpen is true; a tap outside or back resets it through
        // onDismissRequest.
        DropdownMenu(
            expanded = menuOpen,
            onDismissRequest = { menuOpen = false },
            shape = RoundedCornerShape(20.dp),
            containerColor = Color(0xF2141A24),
        ) {
            // Each item closes the menu before it acts. The wording follows inDock, but the actual
            // change is left to onToggleDock.
            DropdownMenuItem(
                text = { Text(if (inDock) "Lepas dari dock" else "Tambah ke dock", style = text(size = 14.sp, weight = 500)) },
                onClick = {
                    menuOpen = false
                    onToggleDock()
                },
            )
            DropdownMenuItem(
                text = { Text("Info aplikasi", style = text(size = 14.sp, weight = 500)) },
                onClick = {
                    menuOpen = false
                    repo.openAppInfo(app)
                },
            )
            // Uninstall is offered only for apps not marked as system apps.
            if (!app.isSystem) {
                DropdownMenuItem(
                    text = { Text("Copot", style = text(size = 14.sp, weight = 500)) },
                    onClick = {
                        menuOpen = false
                        repo.uninstall(app)
                    },
                )
            }
        }
    }
}

/** Kapsul kaca kecil dengan label dan ikon opsional. */
@Composable
fun GlassChip(
    label: String,
    modifier: Modifier = Modifier,
    icon: ImageVector? = null,
    onClick: (() -> Unit)? = null,
) {
    // The caller's modifier comes first, then the glass with no shadow, then a circle clip for the
    // click area.
    var m = modifier.glass(CircleShape, shadow = 0.dp).clip(CircleShape)
    // Without onClick the chip only displays; it gets no click handling or button role.
    if (onClick != null) {
        // Passing indication = null means a tap shows no ripple.
        val interaction = remember { MutableInteractionSource() }
        m = m.combinedClickable(
            interactionSource = interaction,
            indication = null,
            role = Role.Button,
            onClick = onClick,
        )
    }
    // Min height and padding are added after the click modifier, so the padded area is still
    // tappable.
    m = m
        .defaultMinSize(minHeight = 34.dp)
        .padding(horizontal = 12.dp, vertical = 7.dp)

    Row(modifier = m, verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        icon?.let {
            Icon(it, contentDescription = null, tint = Color.White, modifier = Modifier.size(15.dp))
        }
        Text(label, style = text(size = 13.sp, weight = 600))
    }
}

/** Tombol kaca bulat berisi satu ikon. */
@Composable
fun GlassIconButton(
    icon: ImageVector,
    contentDescription: String,
    onClick: () -> Unit,
    size: Dp = 44.dp,
) {
    // Unlike the chip, this button draws a 6dp shadow under its glass.
    var m = Modifier.size(size).glass(CircleShape, shadow = 6.dp).clip(CircleShape)
    m = m.combinedClickable(
        onClick = onClick,
        onClickLabel = contentDescription,
        role = Role.Button,
    )
    Box(m, contentAlignment = Alignment.Center) {
        // The icon is 42% of the button size; the default 44dp gives about 18.5dp.
        Icon(icon, contentDescription = contentDescription, tint = Color.White, modifier = Modifier.size(size * 0.42f))
    }
}

/** Label bagian kecil berhuruf kapital, dengan teks tambahan opsional di kanan. */
@Composable
fun SectionLabel(label: String, color: Color = Color.White, trailing: String? = null) {
    Row(
        modifier = Modifier.padding(horizontal = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The label is drawn in capitals in mono. The default white becomes Orbit.mist, while any
        // other colour is used as given.
        Text(
            label.uppercase(),
            style = mono(size = 11.sp, weight = 600, color = if (color == Color.White) Orbit.mist else color, tracking = 1.8.sp),
        )
        if (trailing != null) {
            // The weighted Spacer pushes the trailing text to the right edge of the row.
            Spacer(Modifier.weight(1f))
            Text(trailing, style = text(size = 12.sp, weight = 400, alpha = 0.75f))
        }
    }
}

/** Panel layar penuh di atas feed (cari, pustaka, digest): kolom di dalam batas sistem dan keyboard, di atas latar gelapnya sendiri. */
@Composable
fun Panel(content: @Composable ColumnScope.() -> Unit) {
    // The background comes before the inset paddings, so the dark layer also covers the status
    // bar, navigation bar and keyboard areas while the content stays inside them. imePadding keeps
    // the content above the keyboard.
    Column(
        Modifier.fillMaxSize().background(Orbit.void.copy(alpha = 0.94f)).statusBarsPadding().navigationBarsPadding().imePadding().padding(horizontal = 16.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
        content = content,
    )
}

/** Kolom teks kaca satu baris; tombol aksi keyboard memanggil [onSubmit]. */
@Composable
fun GlassField(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    modifier: Modifier = Modifier,
    onSubmit: () -> Unit = {},
) {
    // Glass is applied before the padding, so the typed text sits inside the pill. The keyboard
    // shows a Go action, which calls onSubmit.
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier.glass(CircleShape, shadow = 0.dp).padding(horizontal = 18.dp, vertical = 13.dp),
        textStyle = text(16.sp),
        singleLine = true,
        cursorBrush = SolidColor(Orbit.lime),
        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Go),
        keyboardActions = KeyboardActions(onGo = { onSubmit() }),
        decorationBox = { inner ->
            Box {
                // The placeholder shows only while the value is empty. It is drawn under the inner
                // field in the same Box, so the cursor appears over it.
                if (value.isEmpty()) Text(placeholder, style = text(16.sp, color = Orbit.mist), maxLines = 1)
                inner()
            }
        },
    )
}
