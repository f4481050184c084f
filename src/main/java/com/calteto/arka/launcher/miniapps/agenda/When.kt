package com.calteto.arka.launcher.miniapps.agenda

import java.time.LocalDate
import java.time.LocalTime

/**
 * Cuándo ocurre un evento (opcional).
 */
data class When(
    val date: LocalDate? = null,
    val time: LocalTime? = null,
    val repeat: Repeat = Repeat.NONE,
    val durationMin: Int? = null
)
