package com.calteto.arka.launcher.miniapps.agenda

/** Kalender yang bisa ditulis. */
data class WritableCalendar(val id: Long, val name: String, val account: String)
