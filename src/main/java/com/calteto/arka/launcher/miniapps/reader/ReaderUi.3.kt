package com.calteto.arka.launcher.miniapps.reader

import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AutoStories
import androidx.compose.material.icons.rounded.MoreVert
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calteto.arka.launcher.miniapps.MiniMarkdown
import com.calteto.arka.launcher.ui.Orbit
import com.calteto.arka.launcher.ui.hud
import com.calteto.arka.launcher.ui.mono
import com.calteto.arka.launcher.ui.text
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.collections.firstOrNull
import kotlin.collections.listOfNotNull

private val Tint = Color(0xFFFF8A5C)

/**
 * Fixed Indonesian locale, so month names stay Indonesian whatever the device locale; time uses
 * 24-hour clock with a dot separator.
 */
private val DATE = SimpleDateFormat("d MMM yyyy, HH.mm", Locale("id", "ID"))

/** Kartu catatan di rak: sampul (huruf domain), judul, jumlah poin, ketukan = buka. */
@Composable
private fun ReadingCard(reading: Reading, onOpen: () -> Unit, onDelete: () -> Unit) {
    val context = LocalContext.current
    // One flag serves both the long-press and the kebab button, so either path opens the same
    // menu.
    var menuOpen by remember { mutableStateOf(false) }
    val host = host(reading.source)
    // End padding is only 4dp because the kebab button carries its own 8dp inner padding.
    Row(
        modifier = Modifier.fillMaxWidth().hud(RoundedCornerShape(20.dp), Orbit.hull.copy(alpha = 0.88f))
            .combinedClickable(
                role = Role.Button,
                onLongClickLabel = "Menu",
                onLongClick = { menuOpen = true },
                onClickLabel = "Buka ${reading.title}",
                onClick = onOpen,
            )
            .padding(start = 12.dp, top = 12.dp, end = 4.dp, bottom = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Box(
            modifier = Modifier.size(42.dp).hud(
                RoundedCornerShape(13.dp),
                Tint.copy(alpha = 0.14f),
                Tint.copy(alpha = 0.45f),
            ),
            contentAlignment = Alignment.Center,
        ) {
            // With no host there is no letter to show, so the cover falls back to the book icon.
            if (host.isEmpty()) {
                Icon(Icons.Rounded.AutoStories, null, Modifier.size(20.dp), tint = Tint)
            } else {
                Text(host.take(1).uppercase(), style = text(18.sp, 800, Tint))
            }
        }
        // Weight makes the text column take the leftover width so the kebab button keeps its fixed
        // size.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            Text(reading.title, style = text(15.sp, weight = 700), maxLines = 2, overflow = TextOverflow.Ellipsis)
            // listOfNotNull drops the question count when there are none, giving e.g. "teks ·
            // <date> · 3 poin" rather than a trailing "0 tanya".
            val meta = listOfNotNull(
                host.ifBlank { "teks" },
                DATE.format(Date(reading.createdAt)),
                "${reading.points.size} poin",
                if (reading.qa.isNotEmpty()) "${reading.qa.size} tanya" else null,
            ).joinToString(" · ")
            Text(meta, style = mono(10.sp, weight = 500, color = Orbit.mist, tracking = 0.2.sp), maxLines = 1, overflow = TextOverflow.Ellipsis)
            // Pratinjau poin pertama.
            reading.points.firstOrNull()?.let {
                Text(
                    MiniMarkdown.inline(it),
                    style = text(13.sp, alpha = 0.75f),
                    maxLines = 2, overflow = TextOverflow.Ellipsis,
                )
            }
        }
        // Kebab eksplisit: kartu sendiri bisa ditekan-lama, tapi lansir juga bisa
        // lewat tombol yang kebaca sebagai tindakan.
        Box {
            // Order matters: clip before clickable keeps the ripple circular, and padding after
            // clickable keeps the whole 40dp tappable while the icon draws at 24dp.
            Icon(
                Icons.Rounded.MoreVert,
                contentDescription = "Menu",
                tint = Orbit.mist,
                modifier = Modifier.size(40.dp).clip(CircleShape)
                    .clickable(role = Role.Button) { menuOpen = true }.padding(8.dp),
            )
            DropdownMenu(
                expanded = menuOpen,
                onDismissRequest = { menuOpen = false },
                shape = RoundedCornerShape(18.dp),
                containerColor = Color(0xF2141A24),
            ) {
                // The trailing lambda lets the menu content close the menu after an action.
                readingMenuContent(context, reading, onDelete) { menuOpen = false }
            }
        }
    }
}
