/*
 * Joins two sources of agenda entries: events in the system calendar, read and written through the
 * ContentResolver, and to-do items kept in ArkaStore. Tasks store their due moment as a string;
 * addTask writes it and dueOf parses it back. Calendar events are read as Instances, so each
 * occurrence of a recurring event is a separate row. day and counts run both sources over one
 * local-date window, using the zone captured at construction. Before insertEvent, a caller picks
 * the calendar with targetCalendar.
 */
package com.calteto.arka.launcher.miniapps.agenda

import android.Manifest
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.provider.CalendarContract
import com.calteto.arka.ArkaStore
import com.calteto.arka.ArkaTodo
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter

/**
 * Pintu Agenda ke kalender sistem (lewat ContentResolver) dan ke daftar tugas di [ArkaStore].
 */
class AgendaRepo(private val context: Context) {

    /**
     * Only source of tasks here. The result of day and counts depends on what this store returns
     * at call time.
     */
    private val store = ArkaStore(context)
    // Jam dinding, bukan waktu moment yang mentah. "Rapat jam 9" berarti jam 9 di kota pengguna.
    private val zone: ZoneId = ZoneId.systemDefault()

    /**
     * This is computed again on every read, so a permission granted or revoked at runtime takes
     * effect on the next call without rebuilding the repo.
     */
    val canRead: Boolean
        get() = context.checkSelfPermission(Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED

    val canWrite: Boolean
        get() = context.checkSelfPermission(Manifest.permission.WRITE_CALENDAR) == PackageManager.PERMISSION_GRANTED

    // ——— Tugas ———

    fun openTodos(): List<ArkaTodo> = store.todos().filter { !it.done }

    /**
     * Encodes the draft as the due string that dueOf parses back. No date gives "", a date only
     * gives "2026-07-11", and a date with a time gives "2026-07-11 09:00". A time without a date
     * is dropped.
     */
    fun addTask(d: Draft): ArkaTodo {
        val due = when {
            d.date == null -> ""
            d.time == null -> d.date.toString()
            else -> LocalDateTime.of(d.date, d.time).format(DUE_TIME)
        }
        return store.addTodo(d.title, due)
    }

    fun setDone(id: String, done: Boolean): ArkaTodo? = store.setTodoDone(id, done)

    // ——— Kalender ———

    /**
     * Kalender yang boleh ditulis (akses setidaknya kontributor): yang primer lebih dulu,
     * kalau tidak ada, yang tingkat aksesnya paling tinggi.
     */
    fun targetCalendar(): WritableCalendar? {
        // Without read access, no calendar can be listed, so the caller gets null rather than an
        // exception.
        if (!canRead) return null
        // Each entry holds the calendar, whether it is primary, and its access level. The
        // selection below uses the second and third fields.
        val candidates = mutableListOf<Triple<WritableCalendar, Boolean, Int>>()
        try {
            context.contentResolver.query(
                CalendarContract.Calendars.CONTENT_URI,
                arrayOf(
                    CalendarContract.Calendars._ID,
                    CalendarContract.Calendars.CALENDAR_DISPLAY_NAME,
                    CalendarContract.Calendars.ACCOUNT_NAME,
                    CalendarContract.Calendars.IS_PRIMARY,
                    CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL
                ),
                "${CalendarContract.Calendars.VISIBLE} = 1 AND " +
                    "${CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL} >= " +
                    CalendarContract.Calendars.CAL_ACCESS_CONTRIBUTOR,
                null, null
            )?.use { c ->
                while (c.moveToNext()) candidates.add(
                    Triple(
                        WritableCalendar(c.getLong(0), c.getString(1) ?: "", c.getString(2) ?: ""),
                        c.getInt(3) == 1,
                        c.getInt(4)
                    )
                )
            }
        } catch (_: SecurityException) {
            // Izin dicabut di tengah jalan: pilih dari kandidat yang sudah terkumpul.
        }
        // The first primary calendar in cursor order wins. Otherwise the highest access level
        // wins, and maxByOrNull keeps the first of equal levels. No candidates gives null.
        return candidates.firstOrNull { it.second }?.first
            ?: candidates.maxByOrNull { it.third }?.first
    }

    /**
     * Menaruh [d] di kalender dan mengembalikan id [CalendarContract.Events]-nya.
     */
    fun insertEvent(d: Draft, cal: WritableCalendar): Long {
        // A draft with no date lands on today's date in the system default zone.
        val date = d.date ?: LocalDate.now()
        val time = d.time
        val values = ContentValues().apply {
            put(CalendarContract.Events.CALENDAR_ID, cal.id)
            put(CalendarContract.Events.TITLE, d.title)
            if (d.location.isNotBlank()) put(CalendarContract.Events.EVENT_LOCATION, d.location)
            // Kalimat asalnya ikut disimpan di deskripsi.
            put(CalendarContract.Events.DESCRIPTION, "Dibuat oleh ARKA dari: “${d.source.trim()}”")
            if (time == null) {
                put(CalendarContract.Events.ALL_DAY, 1)
                // Acara seharian disimpan di UTC, sebagaimana provider mensyaratkannya.
                put(CalendarContract.Events.EVENT_TIMEZONE, "UTC")
                // Example: 2026-07-11 becomes 2026-07-11T00:00Z in epoch millis, whatever the
                // device zone is.
                put(CalendarContract.Events.DTSTART, date.atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli())
            } else {
                put(CalendarContract.Events.EVENT_TIMEZONE, zone.id)
                put(CalendarContract.Events.DTSTART, LocalDateTime.of(date, time).atZone(zone).toInstant().toEpochMilli())
            }
            // Example: a draft of 0 minutes gets 5. A timed event then ends 5 minutes after its
            // start, or gets "PT5M" if it repeats.
            val dur = d.durationMin.coerceAtLeast(5)
            val rr = d.repeat.rrule
            // The calendar provider requires recurring events to carry DURATION instead of DTEND.
            // A single event gets an absolute DTEND instead.
            if (rr != null) {
                put(CalendarContract.Events.RRULE, rr)
                put(CalendarContract.Events.DURATION, if (time == null) "P1D" else "PT${dur}M")
            } else {
                // DTSTART was put in both branches above, so this read-back always finds a value.
                val start = getAsLong(CalendarContract.Events.DTSTART)
                // Example: a 30-minute event at 09:00 ends at 09:30. An all-day event ends exactly
                // one day later, at the next UTC midnight.
                put(CalendarContract.Events.DTEND, start + if (time == null) 86_400_000L else dur * 60_000L)
            }
            put(CalendarContract.Events.HAS_ALARM, 1)
        }
        // A null URI from the provider raises IllegalStateException through error(). The caller
        // then gets no event id.
        val uri = context.contentResolver.insert(CalendarContract.Events.CONTENT_URI, values)
            ?: error("Kalender menolak acara ini.")
        // The new event's id is the last path segment of the returned URI. The reminder row below
        // must point to it, so the reminder can only be inserted afterwards.
        val eventId = ContentUris.parseId(uri)

        // Jenis REMINDER berbunyi tepat pada waktunya; acara lain lebih awal.
        val reminder = ContentValues().apply {
            put(CalendarContract.Reminders.EVENT_ID, eventId)
            put(CalendarContract.Reminders.METHOD, CalendarContract.Reminders.METHOD_ALERT)
            // Example: a timed event at 09:00 alerts at 08:45. A REMINDER-kind entry at 09:00
            // alerts at 09:00.
            put(CalendarContract.Reminders.MINUTES, when {
                d.kind == EntryKind.REMINDER -> 0
                time == null -> 540 // acara seharian: 540 menit sebelum mulai
                else -> 15
            })
        }
        context.contentResolver.insert(CalendarContract.Reminders.CONTENT_URI, reminder)
        return eventId
    }

    // ——— Pengambilan: dua sumber dibaca dengan shape yang sama sebelum sampai ke UI ———

    fun day(day: LocalDate): List<AgendaItem> {
        val items = mutableListOf<AgendaItem>()
        if (canRead) {
            // The window runs from local midnight to the next local midnight. On a daylight-saving
            // change this can be 23 or 25 hours instead of 24.
            val from = day.atStartOfDay(zone).toInstant().toEpochMilli()
            val to = day.plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli()
            items.addAll(instances(from, to))
        }
        // Every stored task with a parseable due date on this day is listed, whether done or open.
        // counts, by contrast, includes only open tasks.
        store.todos().forEach { t ->
            val due = dueOf(t) ?: return@forEach
            // The second value is the task's time, or null for a date-only task.
            if (due.first == day) items.add(AgendaItem.Task(t, due.second))
        }
        return items.sortedBy { it.sortKey }
    }

    /** Jumlah acara dan tugas terbuka per tanggal, dari kedua sumber. */
    fun counts(from: LocalDate, days: Int): Map<LocalDate, Int> {
        // A days value of 0 gives an empty window, so only open tasks add to the map.
        val out = HashMap<LocalDate, Int>()
        if (canRead) {
            instances(
                from.atStartOfDay(zone).toInstant().toEpochMilli(),
                from.plusDays(days.toLong()).atStartOfDay(zone).toInstant().toEpochMilli()
            ).forEach { ev ->
                // Seharian disimpan di UTC, jadi tanggalnya milik UTC.
                val day = Instant.ofEpochMilli(ev.begin)
                    .atZone(if (ev.allDay) ZoneOffset.UTC else zone)
                    .toLocalDate()
                // Each occurrence adds one, so a daily repeating event counts once per day. A
                // multi-day event counts only on the day it begins.
                out.merge(day, 1, Int::plus)
            }
        }
        // Done tasks are left out of the counts here. Tasks with an empty or unparseable due
        // string are skipped.
        openTodos().forEach { t ->
            val due = dueOf(t)?.first ?: return@forEach
            out.merge(due, 1, Int::plus)
        }
        return out
    }

    /**
     * Instance (bukan Events) supaya acara berulang muncul per-kemunculan.
     */
    private fun instances(fromMs: Long, toMs: Long): List<AgendaItem.Event> {
        // The Instances URI takes the window's begin and end millis as two appended path segments.
        // The provider expands recurrences within that range.
        val uri = CalendarContract.Instances.CONTENT_URI.buildUpon().apply {
            ContentUris.appendId(this, fromMs)
            ContentUris.appendId(this, toMs)
        }.build()

        val out = mutableListOf<AgendaItem.Event>()
        try {
            context.contentResolver.query(
                uri,
                arrayOf(
                    CalendarContract.Instances.EVENT_ID,
                    CalendarContract.Instances.TITLE,
                    CalendarContract.Instances.BEGIN,
                    CalendarContract.Instances.END,
                    CalendarContract.Instances.ALL_DAY,
                    CalendarContract.Instances.EVENT_LOCATION,
                    CalendarContract.Instances.DISPLAY_COLOR,
                    CalendarContract.Instances.RRULE
                ),
                "${CalendarContract.Instances.VISIBLE} = 1",
                null,
                "${CalendarContract.Instances.BEGIN} ASC"
            )?.use { c ->
                while (c.moveToNext()) {
                    val allDay = c.getInt(4) == 1
                    // Acara seharian bertanggal UTC; lewati yang tanggalnya di luar rentang
                    // hari lokal yang diminta.
                    if (allDay) {
                        // Example: the user is at UTC+7 and picks 2026-07-11. Then fromMs is
                        // 2026-07-10 17:00 UTC, so an all-day event on 2026-07-10 (UTC) still
                        // overlaps the window. Its utcLast of 07-10 falls before pickedFrom of
                        // 07-11, so it is skipped.
                        val utcDay = Instant.ofEpochMilli(c.getLong(2))
                            .atZone(ZoneOffset.UTC).toLocalDate()
                        // The end is exclusive too, so the last UTC day covered is the one before it.
                        val utcLast = maxOf(utcDay, Instant.ofEpochMilli(c.getLong(3) - 1)
                            .atZone(ZoneOffset.UTC).toLocalDate())
                        val pickedFrom = Instant.ofEpochMilli(fromMs).atZone(zone).toLocalDate()
                        val pickedTo = Instant.ofEpochMilli(toMs - 1).atZone(zone).toLocalDate()
                        if (utcLast.isBefore(pickedFrom) || utcDay.isAfter(pickedTo)) continue
                    }
                    // Any non-blank RRULE on the instance marks it as recurring. Null and blank
                    // values both count as non-recurring.
                    val rrule = c.getString(7)
                    out.add(
                        AgendaItem.Event(
                            eventId = c.getLong(0),
                            title = c.getString(1) ?: "(tanpa judul)",
                            begin = c.getLong(2),
                            end = c.getLong(3),
                            allDay = allDay,
                            location = c.getString(5) ?: "",
                            color = c.getInt(6),
                            recurring = !rrule.isNullOrBlank()
                        )
                    )
                }
            }
        } catch (_: SecurityException) {
            // Izin bisa dicabut saat aplikasi berjalan; hasil kosong lebih ramah dari crash.
        }
        // If the query is denied partway through, the events collected before the denial are still
        // returned.
        return out
    }

    /**
     * "2026-07-11" → (tanggal, null); "2026-07-11 09:00" → keduanya. Tugas yang [due]-nya
     * tidak terbaca menghasilkan null.
     */
    fun dueOf(t: ArkaTodo): Pair<LocalDate, LocalTime?>? {
        // The date-time pattern is tried first. Because runCatching is inline, the return inside
        // it exits dueOf directly on success. If that parse fails, a plain ISO date is tried. An
        // empty due string fails both and yields null.
        val s = t.due.trim()
        runCatching {
            val dt = LocalDateTime.parse(s, DUE_TIME)
            return dt.toLocalDate() to dt.toLocalTime()
        }
        return runCatching { LocalDate.parse(s) to null }.getOrNull()
    }

    companion object {
        /**
         * addTask formats with this pattern and dueOf parses with it, so changing it changes how
         * existing due strings are read.
         */
        val DUE_TIME: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")
        val CALENDAR_PROVIDER = "com.android.calendar"
    }
}
