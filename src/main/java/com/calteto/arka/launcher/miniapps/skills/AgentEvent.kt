/*
 * Sealed set of agent events: a labelled step with a success flag, titled data whose value may be
 * any type or null, or a bitmap picture.
 */
package com.calteto.arka.launcher.miniapps.skills

import android.graphics.Bitmap

sealed interface AgentEvent {
  data class Step(val label: String, val detail: String, val ok: Boolean) : AgentEvent
  data class Data(val title: String, val value: Any?) : AgentEvent
  data class Picture(val bitmap: Bitmap) : AgentEvent
}
