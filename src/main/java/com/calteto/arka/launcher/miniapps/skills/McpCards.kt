/*
 * Holds fixed Compose content about Model Context Protocol servers as stored lambdas rather than
 * functions, so callers can pass them straight in as slot content. intro and trustWarning extend
 * BoxScope, so they can only be invoked inside a Box. lambda981636972 and lambdaNeg480990378
 * render nothing.
 */
package com.calteto.arka.launcher.miniapps.skills

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calteto.arka.launcher.ui.text

internal object McpCards {
  /**
   * Stacks a bold 14 sp title over a dimmed body at 0.8 alpha, left-aligned with 6 dp between
   * them.
   */
  internal val intro: @Composable BoxScope.() -> Unit = {
      Column(modifier = Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.Start) {
          Text(text = "Model Context Protocol", style = text(size = 14.sp, weight = 700))
          Text(text = "Server MCP memberi ARKA tool tambahan. AI tetap berjalan di HP, tapi data yang dikirim ke tool keluar dari HP ke server itu. ARKA selalu minta izin sebelum memanggil, kecuali kamu pilih \"Selalu izinkan\".", style = text(size = 13.sp, alpha = 0.8f))
      }
  }

  internal val lambda981636972: @Composable () -> Unit = {}

  internal val lambdaNeg480990378: @Composable () -> Unit = {}

  /**
   * Uses the same 14 dp padding as intro so the two cards line up, coloured with Warn.
   */
  internal val trustWarning: @Composable BoxScope.() -> Unit = {
      Text(text = "Tambahkan hanya server yang kamu percaya. Isi yang dikirim ke tool (dan hasilnya) melewati server tersebut.", modifier = Modifier.padding(14.dp), style = text(size = 13.sp, color = Warn))
  }
}
