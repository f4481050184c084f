/*
 * Draws the launcher's app library: a search bar above either a ranked grid of search results or a
 * full grid of ARKA tools, suggested apps and every installed app grouped by first letter.
 * LibraryPanel keeps the query and picks which grid to show. Both grids render app cells through
 * DrawerIcon, which sends launches and dock toggles to the LauncherViewModel. ArkaApps builds one
 * tile for the assistant plus one per MiniApp entry with MiniAppTile, and lays them out in rows of
 * COLUMNS.
 */
package com.calteto.arka.launcher.ui

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.MoreHoriz
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calteto.arka.launcher.AiIntents
import com.calteto.arka.launcher.AppEntry
import com.calteto.arka.launcher.Commands
import com.calteto.arka.launcher.HomeState
import com.calteto.arka.launcher.LauncherViewModel
import com.calteto.arka.launcher.Screen
import com.calteto.arka.launcher.miniapps.MiniApp

/**
 * Shared by the lazy grids and the hand-built rows of ARKA tiles and suggestions, so changing it
 * keeps all of them column-aligned.
 */
private const val COLUMNS = 4

/** Library: a lean, minimal surface for browsing apps. */
@Composable
fun LibraryPanel(s: HomeState, vm: LauncherViewModel, onSettings: () -> Unit) {
    // rememberSaveable keeps the typed query across configuration changes instead of clearing the
    // search.
    var query by rememberSaveable { mutableStateOf("") }
    // A key set lets each cell check dock membership without scanning the dock list.
    val dockKeys = s.dock.map { it.key }.toSet()
    val keyboard = LocalSoftwareKeyboardController.current
    // Apps matching the query, best score first.
    val matches = if (query.isBlank()) {
        emptyList<AppEntry>()
    } else {
        s.apps
            .map { it to Commands.score(it.label, query) }
            .filter { it.second > 0 }
            .sortedByDescending { it.second }
            .map { it.first }
    }
    // Bound to the field's submit action, this launches only the top-ranked match and hides the
    // keyboard first; with no matches nothing happens.
    val launchMatch: () -> Unit = {
        matches.firstOrNull()?.let {
            keyboard?.hide()
            vm.launch(it)
        }
    }

    Panel {
        // Top bar: search, settings and close.
        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The placeholder shows the total app count, not the number of matches.
            GlassField(query, { query = it }, "Cari ${s.apps.size} aplikasi", Modifier.weight(1f), onSubmit = launchMatch)
            GlassIconButton(Icons.Rounded.MoreHoriz, "Pengaturan launcher", onSettings)
            // Closing always returns to the home screen rather than the previous screen.
            GlassIconButton(Icons.Rounded.Close, "Tutup", onClick = { vm.go(Screen.HOME) })
        }

        // There are three states: a blank query shows the full grid, a query with no matches shows
        // a message, and anything else shows the result grid.
        if (query.isNotBlank()) {
            if (matches.isEmpty()) {
                Text(
                    "Tidak ada aplikasi “$query”",
                    modifier = Modifier.padding(horizontal = 8.dp, vertical = 12.dp),
                    style = text(15.sp, alpha = 0.8f),
                )
            } else {
                // Search results: 4-col icon grid (no big cards).
                LazyVerticalGrid(
                    columns = GridCells.Fixed(COLUMNS),
                    modifier = Modifier.weight(1f).fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(18.dp),
                ) {
                    // Cells are keyed by app.key, and a lazy grid needs these keys to be unique.
                    items(matches, key = { it.key }) { app ->
                        DrawerIcon(app, vm, app.key in dockKeys)
                    }
                }
            }
        } else {
            // The weight gives the grid the space left below the top bar, so it scrolls inside the
            // panel.
            AlphabetGrid(s, vm, dockKeys, Modifier.weight(1f))
        }
    }
}

/** Number of suggested apps shown above the full list. */
private const val DRAWER_SUGGESTIONS = 4

/** Alphabet letter for an app label (`A`–`Z`, else `#`). Grouping only. */
private fun letterOf(label: String): String {
    // Leading whitespace is trimmed, and an empty label gives null, so it lands in "#". Only ASCII
    // A–Z count as letters after uppercasing: " zoom" gives "Z", while "7-Zip" or "Édition" give
    // "#".
    val c = label.trim().firstOrNull()?.uppercaseChar()
    return if (c != null && c in 'A'..'Z') c.toString() else "#"
}

/**
 * Full app grid: ARKA tools, suggestions, then all apps ordered by their
 * first letter.
 */
@Composable
private fun AlphabetGrid(state: HomeState, model: LauncherViewModel, dockKeys: Set<String>, modifier: Modifier) {
    // The groups are recomputed only when the apps list changes. Mapping "#" to "~", which sorts
    // after every uppercase letter, puts the "#" group last. groupBy keeps the original app order
    // inside each letter, so apps within a group are not sorted by label.
    val groups = remember(state.apps) {
        state.apps.groupBy { letterOf(it.label) }
            .toSortedMap(compareBy { if (it == "#") "~" else it }) // letters first, # last
    }
    // At most DRAWER_SUGGESTIONS apps are shown. They appear here and again in the full list
    // below.
    val suggested = state.suggestions.take(DRAWER_SUGGESTIONS)
    // The groups are flattened in sorted key order, which gives the letter ordering of the "all
    // apps" cells.
    val alphabeticalApps = remember(groups) { groups.values.flatten() }
    // ARKA tools first, then suggestions, then every app.
    Box(modifier = modifier.fillMaxWidth(), contentAlignment = Alignment.TopStart) {
        LazyVerticalGrid(
            columns = GridCells.Fixed(COLUMNS),
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
        // ARKA tools span the whole row.
        item(key = "miniapps", span = { GridItemSpan(maxLineSpan) }) { ArkaApps() }

        // The suggestions block is left out entirely when there are none, so no empty card is
        // drawn.
        if (suggested.isNotEmpty()) {
            item(key = "suggest", span = { GridItemSpan(maxLineSpan) }) {
                GlassBox(Modifier.fillMaxWidth(), radius = 26.dp) {
                    Column(
                        modifier = Modifier.padding(top = 12.dp, bottom = 10.dp),
                        verticalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        Text(
                            "DISARANKAN",
                            modifier = Modifier.padding(horizontal = 16.dp),
                            style = mono(11.sp, weight = 600, letter = 1.8.sp),
                        )
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.Start,
                            verticalAlignment = Alignment.Top,
                        ) {
                            // Each suggestion gets an equal-weight slot, so the row splits into
                            // DRAWER_SUGGESTIONS equal widths.
                            suggested.forEach { app ->
                                Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopCenter) {
                                    AppIcon(
                                        app = app,
                                        repo = model.repo,
                                        onOpen = { model.launch(app) },
                                        inDock = app.key in dockKeys,
                                        onToggleDock = { model.toggleDock(app) },
                                        size = 52.dp,
                                    )
                                }
                            }
                            // Empty weighted boxes fill the unused slots. With 2 suggestions, two
                            // blank quarters follow, so icons stay aligned with the grid columns
                            // instead of stretching.
                            repeat(DRAWER_SUGGESTIONS - suggested.size) { Box(modifier = Modifier.weight(1f)) }
                        }
                    }
                }
            }
        }

        // The fixed item keys "miniapps", "suggest" and "all" share one key space with app keys in
        // this grid.
        item(key = "all", span = { GridItemSpan(maxLineSpan) }) {
            SectionLabel("SEMUA APLIKASI", trailing = "${state.apps.size}")
        }

        // Each app takes one cell, so rows fill COLUMNS at a time under the section label.
        items(alphabeticalApps, key = { it.key }) { app ->
            DrawerIcon(app, model, app.key in dockKeys)
        }
        }
    }
}

/** Single app cell for the grids. */
@Composable
private fun DrawerIcon(app: AppEntry, model: LauncherViewModel, inDock: Boolean) {
    // The cell fills its column width and centres the icon at the top, so labels of different
    // lengths line up.
    Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.TopCenter) {
        AppIcon(
            app = app,
            repo = model.repo,
            onOpen = { model.launch(app) },
            inDock = inDock,
            onToggleDock = { model.toggleDock(app) },
            size = 56.dp,
        )
    }
}

// --- ARKA Tools: consistent with mini-apps (one unified grid) ----------------

@Composable
private fun ArkaApps() {
    // The context is read once during composition and captured by each tile's click handler to
    // start intents.
    val context = LocalContext.current
    // All ARKA tools in ONE unified grid, mini-app style — assistant first.
    val entries: List<@Composable () -> Unit> =
        listOf<@Composable () -> Unit>({
            // The assistant tile comes first and has no icon, so MiniAppTile draws an orb. It
            // starts listening through AiIntents instead of opening a mini-app.
            MiniAppTile("ARKA", null, Orbit.lime, onClick = { AiIntents.listen(context) })
        }) + MiniApp.entries.map { mini ->
            @Composable { MiniAppTile(mini.title, mini.icon, mini.tint, onClick = { mini.open(context) }) }
        }

    GlassBox(modifier = Modifier.fillMaxWidth(), radius = 26.dp) {
        Column(modifier = Modifier.padding(vertical = 12.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text("APPS ARKA // AI LOKAL", modifier = Modifier.padding(horizontal = 16.dp),
                style = mono(11.sp, weight = 600, letter = 1.8.sp, color = Orbit.lime))
            // For example, 6 entries make rows of 4 and 2, and the second row gets 2 blank
            // weighted boxes so its tiles keep quarter widths.
            entries.chunked(COLUMNS).forEach { row ->
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                    row.forEach { tile -> Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopCenter) { tile() } }
                    repeat(COLUMNS - row.size) { Box(modifier = Modifier.weight(1f)) }
                }
            }
        }
    }

}

/** Mini-app tile: tinted rounded square with the app's glyph (or an orb)
 *  above a single-line label. */
@Composable
fun MiniAppTile(
    label: String,
    icon: ImageVector?,
    tint: Color,
    box: Dp = 52.dp,
    labelWidth: Dp = 66.dp,
    onClick: () -> Unit,
) {
    // Clipping before clickable keeps the press feedback inside the rounded shape. The padding
    // comes after clickable, so it sits inside the touch area.
    Column(
        modifier = Modifier
            .clip(RoundedCornerShape(16.dp))
            .clickable(onClickLabel = "Buka $label", role = Role.Button, onClick = onClick)
            .padding(2.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Box(
            modifier = Modifier
                .size(box)
                .hud(
                    RoundedCornerShape(box * 0.31f),
                    fill = Orbit.hullElevated.copy(alpha = 0.95f),
                    stroke = tint.copy(alpha = 0.45f),
                )
                .background(
                    Brush.radialGradient(
                        colors = listOf(tint.copy(alpha = 0.22f), Color.Transparent),
                    ),
                ),
            contentAlignment = Alignment.Center,
        ) {
            // The orb is a fixed 34dp whatever the box size, while a glyph is half the box (26dp
            // at 52dp).
            if (icon == null) {
                Orb(34.dp)
            } else {
                Icon(icon, null, modifier = Modifier.size(box * 0.5f), tint = tint)
            }
        }
        // A fixed width with one ellipsized line stops long titles from widening the tile or
        // wrapping under it.
        Text(
            label,
            modifier = Modifier.width(labelWidth),
            style = text(12.sp, 500),
            textAlign = TextAlign.Center,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
    }
}
