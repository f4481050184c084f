/*
 * Renders one picker row as a composable function object that a lazy list calls with its item
 * scope and an index. The index picks an entry from items. That entry's key is checked against
 * inDock, which decides both whether the row reacts to clicks and how it is drawn. vm is handed on
 * to AppGlyph for the icon.
 */
package com.calteto.arka.launcher.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calteto.arka.launcher.AppEntry
import com.calteto.arka.launcher.LauncherViewModel

/**
 * Item body of the app picker: one row per app; apps already in the dock are dimmed, not clickable
 * and marked with a "DI DOCK" tag.
 */
class AppPickerItemContent(
    private val items: List<AppEntry>,
    private val inDock: Set<String>,
    private val onPick: (AppEntry) -> Unit,
    private val vm: LauncherViewModel,
) : @Composable (LazyItemScope, Int) -> Unit {

    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // Throws if index is outside items, so this list must match the one that sized the lazy
        // list.
        val app = items[index]
        val appKey = app.key
        // Membership goes by key, so any entry whose key is in inDock counts as docked.
        val isInDock = inDock.contains(appKey)
        val clickLabel = "Pilih ${app.label}"

        // clip comes before clickable so the press indication stays inside the rounded shape.
        // padding comes after, so the padded area is still touchable. With enabled false, onPick
        // is never called for docked apps.
        Row(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(14.dp))
                    .clickable(
                        enabled = !isInDock,
                        onClickLabel = clickLabel,
                        role = Role.Button,
                        onClick = { onPick(app) },
                    )
                    .padding(horizontal = 8.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            AppGlyph(vm, app)
            Spacer(Modifier.width(14.dp))
            // weight(1f) gives the label the leftover width, so a long name is cut with an
            // ellipsis instead of pushing the tag out.
            Text(
                text = app.label,
                style =
                    text(
                        size = 15.sp,
                        weight = 500,
                        alpha = if (isInDock) 0.45f else 1f,
                    ),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f),
            )
            if (isInDock) {
                Text(
                    "DI DOCK",
                    style =
                        mono(
                            size = 10.sp,
                            weight = 600,
                            color = Orbit.lime,
                            letterSpacing = 1.4.sp,
                        ),
                )
            }
        }
    }
}
