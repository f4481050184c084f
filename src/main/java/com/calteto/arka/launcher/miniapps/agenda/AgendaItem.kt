package com.calteto.arka.launcher.miniapps.agenda

import com.calteto.arka.ArkaTodo
import java.time.Instant
import java.time.LocalTime
import java.time.ZoneId

/** One row of the agenda: either a calendar event or a to-do. */
sealed interface AgendaItem {
    /**
     * Both kinds share one scale, seconds since midnight in the device zone, so 09:30 is 34200.
     * All-day events use -1 to come before any time, and untimed tasks use Long.MAX_VALUE to come
     * after.
     */
    val sortKey: Long

    data class Event(
        val eventId: Long,
        val title: String,
        val begin: Long,
        val end: Long,
        val allDay: Boolean,
        val location: String,
        val color: Int,          // calendar colour
        val recurring: Boolean
    ) : AgendaItem {
        // All-day events sort first, the rest by their start time of day.
        override val sortKey: Long
            get() = if (allDay) -1L
            else Instant.ofEpochMilli(begin).atZone(ZoneId.systemDefault())
                .toLocalTime().toSecondOfDay().toLong()
    }

    data class Task(val todo: ArkaTodo, val time: LocalTime?) : AgendaItem {
        // Untimed tasks sort last.
        override val sortKey: Long
            get() = time?.toSecondOfDay()?.toLong() ?: Long.MAX_VALUE
    }
}
