/*
 * Stand-in for the device's calendar provider (CalendarContract, authority com.android.calendar), which Robolectric
 * doesn't have: Calendars, Events and Reminders are SQLite tables (a new database holds the phone's own local
 * calendar); Instances (`instances/when/<begin>/<end>`) lays out each event's occurrences that overlap that range
 * (DTSTART to DTEND, or a FREQ=DAILY/WEEKLY/MONTHLY/YEARLY RRULE with its DURATION) joined with their calendar.
 * The start and the tests register it (Robolectric.setupContentProvider).
 */
package calendar

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.net.Uri
import java.time.Duration
import java.time.Instant
import java.time.ZoneId
import java.time.temporal.ChronoUnit

class CalendarProvider : ContentProvider() {
    private val db: SQLiteDatabase by lazy {
        object : SQLiteOpenHelper(context, "calendar.db", null, 1) {
            override fun onCreate(db: SQLiteDatabase) {
                db.execSQL("CREATE TABLE calendars (_id INTEGER PRIMARY KEY, calendar_displayName TEXT, account_name TEXT, account_type TEXT, isPrimary INTEGER DEFAULT 0, calendar_access_level INTEGER DEFAULT 700, visible INTEGER DEFAULT 1, calendar_color INTEGER DEFAULT 0)")
                db.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY, calendar_id INTEGER, title TEXT, description TEXT, eventLocation TEXT, dtstart INTEGER, dtend INTEGER, duration TEXT, allDay INTEGER DEFAULT 0, eventTimezone TEXT, rrule TEXT, hasAlarm INTEGER DEFAULT 0)")
                db.execSQL("CREATE TABLE reminders (_id INTEGER PRIMARY KEY, event_id INTEGER, method INTEGER, minutes INTEGER)")
                db.execSQL("CREATE TABLE instances (event_id INTEGER, title TEXT, begin INTEGER, \"end\" INTEGER, allDay INTEGER, eventLocation TEXT, displayColor INTEGER, rrule TEXT, visible INTEGER)")
                db.execSQL("INSERT INTO calendars (calendar_displayName, account_name, account_type, isPrimary, calendar_color) VALUES ('Kalender', 'Ponsel', 'LOCAL', 1, -16744320)")
            }

            override fun onUpgrade(db: SQLiteDatabase, old: Int, new: Int) = Unit
        }.writableDatabase
    }

    override fun onCreate() = true

    override fun getType(uri: Uri): String? = null

    override fun insert(uri: Uri, values: ContentValues?): Uri =
        ContentUris.withAppendedId(uri, db.insertOrThrow(uri.pathSegments[0], null, values))

    /**
     * The stub picks the table from the first path segment and ignores any row id appended to the
     * URI, so `events/5` with no selection changes every event. The Android calendar provider
     * limits such a call to that row.
     */
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) =
        db.update(uri.pathSegments[0], values, selection, args)

    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) =
        db.delete(uri.pathSegments[0], selection, args)

    @Synchronized
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor {
        val table = uri.pathSegments[0]
        if (table == "instances") layOut(uri.pathSegments[2].toLong(), uri.pathSegments[3].toLong())
        return db.query(table, projection, selection, args, null, null, sort)
    }

    /** Fills the instances table with the occurrences that overlap [from, to). */
    private fun layOut(from: Long, to: Long) {
        db.delete("instances", null, null)
        db.rawQuery(
            "SELECT e._id, e.title, e.dtstart, e.dtend, e.duration, e.allDay, e.eventLocation, c.calendar_color, e.rrule, " +
                "c.visible, e.eventTimezone FROM events e JOIN calendars c ON c._id = e.calendar_id",
            null,
        ).use { c ->
            while (c.moveToNext()) {
                val length = if (c.isNull(4)) c.getLong(3) - c.getLong(2) else Duration.parse(c.getString(4)).toMillis()
                // Only FREQ is read, so INTERVAL, COUNT and UNTIL have no effect here. The Android
                // calendar provider honours those RRULE parts when it expands instances.
                val rule = c.getString(8)?.substringAfter("FREQ=")?.substringBefore(';')
                val step = when (rule) {
                    "DAILY" -> ChronoUnit.DAYS; "WEEKLY" -> ChronoUnit.WEEKS
                    "MONTHLY" -> ChronoUnit.MONTHS; "YEARLY" -> ChronoUnit.YEARS; else -> null
                }
                val first = Instant.ofEpochMilli(c.getLong(2)).atZone(ZoneId.of(c.getString(10) ?: "UTC"))
                for (n in 0L..Long.MAX_VALUE) {
                    val begin = first.plus(n, step ?: ChronoUnit.DAYS)
                    val ms = begin.toInstant().toEpochMilli()
                    if (ms >= to || (step == null && n > 0)) break
                    // A monthly or yearly rule skips the months that lack its day (the 31st, 29 February).
                    if (ms + length <= from || (step == ChronoUnit.MONTHS || step == ChronoUnit.YEARS) && begin.dayOfMonth != first.dayOfMonth) continue
                    db.insert("instances", null, ContentValues().apply {
                        put("event_id", c.getLong(0)); put("title", c.getString(1)); put("begin", ms); put("end", ms + length)
                        put("allDay", c.getInt(5)); put("eventLocation", c.getString(6)); put("displayColor", c.getInt(7))
                        put("rrule", c.getString(8)); put("visible", c.getInt(9))
                    })
                }
            }
        }
    }
}
