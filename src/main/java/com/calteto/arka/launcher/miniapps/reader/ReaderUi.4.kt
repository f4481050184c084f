package com.calteto.arka.launcher.miniapps.reader

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material.icons.rounded.Share
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calteto.arka.launcher.ui.text

// Dropdown menu entries of a reading card; each entry closes the menu before acting.
@Composable
private fun ColumnScope.ReadingCardMenu(
    context: Context,
    reading: Reading,
    onDelete: () -> Unit,
    menuOpen: MutableState<Boolean>,
) {
    // The click lambda is rebuilt only when context or reading changes.
    MenuItem("Bagikan ringkasan", Icons.Rounded.Share, remember(context, reading) {
        {
            menuOpen.value = false
            share(context, reading)
        }
    })
    MenuItem("Hapus", Icons.Rounded.Delete, remember(onDelete) {
        {
            menuOpen.value = false
            onDelete()
        }
    })
}

/**
 * The icon has no content description because the label text already names the action.
 */
@Composable
private fun MenuItem(label: String, icon: ImageVector, onClick: () -> Unit) {
    DropdownMenuItem(
        text = {
            Text(
                text = label,
                style = text(14.sp, 500),
            )
        },
        onClick = onClick,
        leadingIcon = {
            Icon(
                imageVector = icon,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = Color.White,
            )
        },
    )
}

/**
 * Title, a blank line, then one bullet per point. Title "A", points ["x", "y"] and source "s" give
 * "A\n\n• x\n• y\n\ns". An empty source adds no trailing blank line.
 */
private fun summaryText(reading: Reading): String = buildString {
    append(reading.title)
    append("\n\n")
    append(reading.points.joinToString("\n") { "• $it" })
    if (reading.source.isNotEmpty()) append("\n\n").append(reading.source)
}

private fun share(context: Context, reading: Reading) {
    val intent = Intent(Intent.ACTION_SEND)
        .setType("text/plain")
        .putExtra(Intent.EXTRA_TEXT, summaryText(reading))
    // The context may not be an Activity, and starting an activity from a non-Activity context
    // requires FLAG_ACTIVITY_NEW_TASK.
    context.startActivity(Intent.createChooser(intent, null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
}
