package com.calteto.arka.launcher.miniapps.agenda

import com.calteto.arka.ArkaTodo
import com.calteto.arka.launcher.miniapps.ModelPhase
import java.time.LocalDate

/** What the agenda screen shows. [notice] for informational notes, [error] for failures. */
data class AgendaState(
    val phase: ModelPhase = ModelPhase.LOADING,
    val modelLabel: String = "",
    val canRead: Boolean = false,
    val canWrite: Boolean = false,
    val calendarName: String = "",

    val input: String = "",
    val understanding: Boolean = false,
    val draft: Draft? = null,
    val saving: Boolean = false,

    val selected: LocalDate = LocalDate.now(),
    val counts: Map<LocalDate, Int> = emptyMap(),
    val items: List<AgendaItem> = emptyList(),

    val undated: List<ArkaTodo> = emptyList(),

    val briefing: String = "",
    val briefingRunning: Boolean = false,
    val speaking: Boolean = false,

    val notice: String = "",
    val error: String = "",

    val lastToggled: Pair<String, Boolean>? = null,
)
