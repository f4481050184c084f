package com.calteto.arka.launcher.miniapps.agenda

import java.time.LocalDate
import java.time.LocalTime

/** A proposed agenda entry read from [source], held until it is saved. */
data class Draft(
    val source: String,
    val title: String,
    val kind: EntryKind,
    val date: LocalDate?,
    val time: LocalTime?,
    val repeat: Repeat = Repeat.NONE,
    val durationMin: Int = 60,
    val location: String = "",
)
