/*
 * Holds fixed Compose content for skills: a warning that skills from the internet run JavaScript
 * and reach the network, plus two lambdas that render nothing.
 */
package com.calteto.arka.launcher.miniapps.skills

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calteto.arka.launcher.ui.text

internal object SkillCards {
  internal val lambda1900839372: @Composable () -> Unit = {}

  /**
   * Same 14 dp padding and Warn colour as the MCP trust warning, and needs a Box receiver.
   */
  internal val internetWarning: @Composable BoxScope.() -> Unit = {
      Text(text = "Skill dari internet bisa menjalankan JavaScript di HP ini dan mengakses internet. Pasang hanya dari sumber yang kamu percaya.", modifier = Modifier.padding(14.dp), style = text(size = 13.sp, color = Warn))
  }

  internal val lambdaNeg1410452317: @Composable () -> Unit = {}
}
