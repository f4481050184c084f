package com.calteto.arka.launcher.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AddTask
import androidx.compose.material.icons.rounded.AutoAwesome
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.automirrored.rounded.OpenInNew
import androidx.compose.material.icons.automirrored.rounded.Reply
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calteto.arka.launcher.HomeState
import com.calteto.arka.launcher.LauncherViewModel
import com.calteto.arka.launcher.Screen
import java.text.SimpleDateFormat
import java.util.Date

/** Digest: captured notifications, each openable, turned into a to-do, or answered through ARKA. */
@Composable
fun DigestPanel(state: HomeState, vm: LauncherViewModel, onOpenNotifications: () -> Unit) {
    val clock = SimpleDateFormat("HH.mm", ID)
    Panel {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            Text("NOTIFIKASI // ${state.notifs.size}", Modifier.weight(1f), style = mono(12.sp, 600, Orbit.ice, spacing = 1.8.sp))
            if (state.notifs.isNotEmpty()) GlassChip("Ringkas", icon = Icons.Rounded.AutoAwesome, onClick = vm::summarizeNotifs)
            GlassIconButton(Icons.Rounded.Close, "Tutup", onClick = { vm.go(Screen.HOME) })
        }
        if (!state.notifAccess) {
            GlassBox(Modifier.fillMaxWidth(), radius = 22.dp) {
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    Text("Akses notifikasi belum diizinkan", style = text(16.sp, 600))
                    Text("Izinkan ARKA Home membaca notifikasi agar bisa diringkas di sini.", style = text(14.sp, color = Orbit.mist))
                    GlassChip("Buka setelan akses", onClick = onOpenNotifications)
                }
            }
        } else if (state.notifs.isEmpty()) {
            Text("Belum ada notifikasi.", Modifier.padding(8.dp), style = text(15.sp, color = Orbit.mist))
        }
        LazyColumn(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            items(state.notifs, key = { it.key }) { n ->
                GlassBox(Modifier.fillMaxWidth(), radius = 20.dp) {
                    Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        Text("${n.app.uppercase(ID)} · ${clock.format(Date(n.time))}", style = mono(10.sp, 600, spacing = 1.2.sp))
                        Text(n.title, style = text(15.sp, 600), maxLines = 1, overflow = TextOverflow.Ellipsis)
                        Text(n.text, style = text(14.sp, color = Orbit.bone), maxLines = 3, overflow = TextOverflow.Ellipsis)
                        Row(Modifier.padding(top = 6.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            GlassChip("Buka", icon = Icons.AutoMirrored.Rounded.OpenInNew, onClick = { vm.openNotif(n) })
                            GlassChip("To-do", icon = Icons.Rounded.AddTask, onClick = { vm.notifToTodo(n) })
                            GlassChip("Balas", icon = Icons.AutoMirrored.Rounded.Reply, onClick = { vm.notifReply(n) })
                        }
                    }
                }
            }
        }
    }
}
