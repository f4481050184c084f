package com.calteto.arka.launcher

import android.Manifest
import android.content.ContentUris
import android.content.Context
import android.content.pm.PackageManager
import android.provider.CalendarContract.Instances
import com.calteto.arka.ArkaStore
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/** Briefing hari ini di home: acara kalender ("09.00 Rapat") dan to-do yang belum selesai. */
data class Briefing(
    val events: List<String>,
    val todos: List<String>,
    val calendarAllowed: Boolean,
)

object BriefingSource {
    private val HOUR = DateTimeFormatter.ofPattern("HH.mm")

    /** Acara dibaca hanya dengan izin READ_CALENDAR; to-do selalu dari [ArkaStore]. */
    fun load(context: Context): Briefing {
        val allowed = context.checkSelfPermission(Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED
        val todos = ArkaStore(context).todos().filterNot { it.done }.map { it.text }
        return Briefing(if (allowed) events(context) else emptyList(), todos, allowed)
    }

    private fun events(context: Context): List<String> {
        val zone = ZoneId.systemDefault()
        val from = LocalDate.now(zone).atStartOfDay(zone)
        val uri = Instances.CONTENT_URI.buildUpon().apply {
            ContentUris.appendId(this, from.toInstant().toEpochMilli())
            ContentUris.appendId(this, from.plusDays(1).toInstant().toEpochMilli())
        }.build()
        val out = mutableListOf<String>()
        context.contentResolver.query(
            uri, arrayOf(Instances.TITLE, Instances.BEGIN, Instances.ALL_DAY), "${Instances.VISIBLE} = 1", null, "${Instances.BEGIN} ASC",
        )?.use { c ->
            while (c.moveToNext()) {
                val time = if (c.getInt(2) == 1) "Seharian" else HOUR.format(Instant.ofEpochMilli(c.getLong(1)).atZone(zone))
                out += "$time ${c.getString(0).orEmpty()}"
            }
        }
        return out
    }
}
