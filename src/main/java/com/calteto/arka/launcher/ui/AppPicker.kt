package com.calteto.arka.launcher.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.calteto.arka.launcher.AppEntry
import com.calteto.arka.launcher.LauncherViewModel

/** Ikon app dari repositori; selama belum ada gambar, huruf pertamanya di kartu berwarna kategori. */
@Composable
fun AppGlyph(vm: LauncherViewModel, app: AppEntry, size: Dp = 40.dp) {
    val bitmap = rememberIcon(vm.repo, app, size)
    if (bitmap != null) {
        Image(bitmap, contentDescription = null, modifier = Modifier.size(size))
    } else {
        Box(Modifier.size(size).hud(RoundedCornerShape(size * 0.3f), stroke = Orbit.ice.copy(alpha = 0.45f)), contentAlignment = Alignment.Center) {
            Text(app.label.take(1).uppercase(ID), style = display((size.value * 0.42f).sp, color = Orbit.ice))
        }
    }
}

/** Dialog pemilih app untuk dock: app di [inDock] diredupkan dan tak bisa dipilih. */
@Composable
fun AppPicker(
    title: String,
    apps: List<AppEntry>,
    inDock: Set<String>,
    vm: LauncherViewModel,
    onPick: (AppEntry) -> Unit,
    onDismiss: () -> Unit,
) {
    Dialog(onDismissRequest = onDismiss) {
        GlassBox(Modifier.fillMaxWidth().heightIn(max = 560.dp), radius = 26.dp) {
            Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(title.uppercase(ID), Modifier.weight(1f).padding(start = 8.dp), style = mono(11.sp, 600, Orbit.lime, spacing = 1.6.sp))
                    GlassIconButton(Icons.Rounded.Close, "Tutup", onDismiss, size = 36.dp)
                }
                LazyColumn {
                    // Called from a lambda: the class's composable invoke isn't the lazy list's Function4.
                    items(apps.size, key = { apps[it].key }) { AppPickerItemContent(apps, inDock, onPick, vm)(this, it) }
                }
            }
        }
    }
}
