/*
 * Drives the agenda screen and its repository under Robolectric, with CalendarProvider registered
 * for the calendar authority and scripted model replies installed. Screen tests type a note, press
 * the "Pahami" control, wait for the parsed preview and save it. They then check the screen and
 * also what landed in the calendar provider or in ArkaStore. Repository tests insert events and
 * to-dos directly, then read them back per day and as per-day counts, both with and without
 * calendar permission.
 */
package com.calteto.arka.launcher.miniapps.agenda

import android.Manifest
import android.app.Application
import android.content.ContentValues
import android.provider.CalendarContract
import androidx.activity.ComponentActivity
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import calendar.CalendarProvider
import com.calteto.arka.ArkaStore
import com.calteto.arka.installModel
import com.calteto.arka.launcher.miniapps.reader.forgetViewModelFactory
import com.calteto.arka.launcher.ui.HomeTheme
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneOffset
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Registers the calendar stand-in and grants the calendar, as a user who allowed it once. */
fun calendarAllowed(app: Application) {
    // Registering the provider under CalendarContract.AUTHORITY routes contentResolver calls on
    // calendar URIs to it. Write permission is granted along with read because saving inserts
    // event and reminder rows.
    Robolectric.setupContentProvider(CalendarProvider::class.java, CalendarContract.AUTHORITY)
    shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR)
}

@RunWith(RobolectricTestRunner::class)
class AgendaTest {
    @get:Rule
    val compose = createAndroidComposeRule<ComponentActivity>()
    private val app: Application = ApplicationProvider.getApplicationContext()

    @Before
    fun screen() {
        calendarAllowed(app)
        // The first scripted reply gives title, kind and location fields for the note. The second
        // is the exact briefing text that the first test later waits for.
        installModel(
            app,
            """
            Catatan: rapat tim besok jam 9 => JUDUL: Rapat tim\nJENIS: acara\nLOKASI: Kantor
            Buat ringkasan agenda besok => Besok ada rapat tim jam 09.00 di Kantor.
            """.trimIndent(),
        )
        forgetViewModelFactory()
        compose.setContent { HomeTheme { AgendaScreen(onBack = {}) } }
        // Setup ends only once the screen names its target calendar, so every test starts with the
        // calendar already found.
        waitFor("Kalender: Ponsel")
    }

    /**
     * Polls the semantics tree for any node whose text contains the substring, for up to 20 s; it
     * fails by timeout when nothing matches.
     */
    private fun waitFor(text: String) =
        compose.waitUntil(20_000) { compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    /** Clicks the control showing [text], wherever the screen has scrolled it. */
    private fun click(text: String) = compose.onNodeWithText(text).performSemanticsAction(SemanticsActions.OnClick)

    /**
     * Types into the one node that accepts text input, which onNode requires to be unique, then
     * presses the "Pahami" control.
     */
    private fun write(note: String) {
        compose.onNode(hasSetTextAction()).performTextInput(note)
        compose.onNodeWithContentDescription("Pahami").performClick()
    }

    @Test
    fun aNoteBecomesACalendarEventWithAReminderAndTheDayIsBriefed() {
        waitFor("Offline ·")
        write("rapat tim besok jam 9 di kantor")
        // The preview shows "Kantor" capitalised even though the note says "kantor", so the
        // location comes from the model's LOKASI field and not from the note.
        waitFor("09.00 · Kantor")
        click("Simpan")
        waitFor("“Rapat tim” disimpan ke kalender Ponsel.")
        compose.onNodeWithText("Rapat tim").assertExists()
        compose.onNodeWithText("09.00").assertExists()
        // The note never asked for a reminder, yet the first reminder row must hold 15 minutes.
        app.contentResolver.query(CalendarContract.Reminders.CONTENT_URI, arrayOf("minutes"), null, null, null)!!.use {
            it.moveToFirst()
            assertEquals(15, it.getInt(0))
        }

        // The briefing text is the model's second scripted reply. Pressing "Bacakan" with no voice
        // installed must end in the not-installed message, not a crash.
        click("Rangkum besok")
        waitFor("Besok ada rapat tim jam 09.00 di Kantor.")
        waitFor("Bacakan")
        click("Bacakan")
        waitFor("Suara Supertonic belum terpasang")
    }

    @Test
    fun anUndatedTaskGoesToTheToDosAndIsToggledAndUndone() {
        // "beli susu" has no date, so the preview shows "Tanpa tanggal" and saving goes to the
        // ARKA to-do list instead of the calendar. It is stored with an empty due string and a
        // capitalised title.
        write("beli susu")
        waitFor("Tanpa tanggal")
        click("Simpan")
        waitFor("“Beli susu” disimpan ke to-do ARKA.")
        assertEquals(listOf("Beli susu" to ""), ArkaStore(app).todos().map { it.text to it.due })
        click("Beli susu")
        waitFor("Tugas selesai.")
        assertEquals(true, ArkaStore(app).todos().single().done)
        click("Urungkan")
        // Polls the store rather than the screen, because the undo has to reach ArkaStore and not
        // only the visible list.
        compose.waitUntil(20_000) { !ArkaStore(app).todos().single().done }
        waitFor("Beli susu")
    }
}

/** The two sources of a day: events from the calendar, to-dos from ArkaStore. */
@RunWith(RobolectricTestRunner::class)
class AgendaRepoTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * The repository reads the same Application as the screen tests; calendar access depends on
     * whether calendarAllowed ran in the test.
     */
    private val repo = AgendaRepo(app)
    /**
     * Dates are relative to the day the test runs, so every assertion uses offsets from today.
     */
    private val today = LocalDate.now()

    /**
     * The title is passed as both the note text and the title.
     */
    private fun draft(title: String, kind: EntryKind, date: LocalDate?, time: LocalTime?, repeat: Repeat = Repeat.NONE) =
        Draft(title, title, kind, date, time, repeat)

    @Test
    fun eventsAndToDosShareTheDaySortedAndCounted() {
        calendarAllowed(app)
        // targetCalendar is non-null here only because permission was granted just above; without
        // it, it returns null, as the last test shows.
        val cal = repo.targetCalendar()!!
        repo.insertEvent(draft("Senam", EntryKind.EVENT, today, LocalTime.of(7, 0), Repeat.WEEKLY), cal)
        repo.insertEvent(draft("Libur", EntryKind.EVENT, today.plusDays(2), null), cal)
        repo.addTask(draft("Setor laporan", EntryKind.TASK, today, LocalTime.of(6, 30)))
        repo.addTask(draft("Beli kado", EntryKind.TASK, today, null))
        repo.addTask(draft("Cuci mobil", EntryKind.TASK, null, null))

        // Items sort by time across both sources: the 06:30 task, then the 07:00 event, then the
        // untimed task last. The undated "Cuci mobil" and the event two days ahead are absent.
        assertEquals(
            listOf("Setor laporan", "Senam", "Beli kado"),
            repo.day(today).map { if (it is AgendaItem.Event) it.title else (it as AgendaItem.Task).todo.text },
        )
        // The weekly event reappears seven days later, flagged as recurring.
        val weekLater = repo.day(today.plusWeeks(1)).single() as AgendaItem.Event
        assertEquals("Senam" to true, weekLater.title to weekLater.recurring)
        // An event inserted with a null time comes back as all-day.
        val allDay = repo.day(today.plusDays(2)).single() as AgendaItem.Event
        assertEquals(true, allDay.allDay)
        assertEquals(emptyList<AgendaItem>(), repo.day(today.plusDays(3)))
        // Undated to-dos count on no day; done ones no more.
        repo.setDone(repo.openTodos().first { it.text == "Beli kado" }.id, true)
        // With "Beli kado" done, today counts "Setor laporan" and "Senam" (2), and day +2 counts
        // "Libur" (1). The weekly "Senam" on day +7 is missing from the map, so a window of 7
        // covers today to today+6. Days with nothing are left out of the map, not given 0.
        assertEquals(mapOf(today to 2, today.plusDays(2) to 1), repo.counts(today, 7))
        // An all-day event over three days shows on each of them.
        val start = today.plusDays(10).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli()
        app.contentResolver.insert(CalendarContract.Events.CONTENT_URI, ContentValues().apply {
            put(CalendarContract.Events.CALENDAR_ID, cal.id); put(CalendarContract.Events.TITLE, "Cuti")
            put(CalendarContract.Events.DTSTART, start); put(CalendarContract.Events.DTEND, start + 3 * 86_400_000L)
            put(CalendarContract.Events.ALL_DAY, 1); put(CalendarContract.Events.EVENT_TIMEZONE, "UTC")
        })
        // Days 10, 11 and 12 show "Cuti"; day 13 is empty because the event ends at the very start
        // of that day.
        assertEquals(listOf(listOf("Cuti"), listOf("Cuti"), listOf("Cuti"), emptyList()),
            (10L..13L).map { n -> repo.day(today.plusDays(n)).map { (it as AgendaItem.Event).title } })
    }

    @Test
    fun withoutTheCalendarOnlyToDosAreRead() {
        // No calendarAllowed call here, so the calendar is neither registered nor permitted, and
        // only the ArkaStore to-do is returned and counted.
        repo.addTask(draft("Setor laporan", EntryKind.TASK, today, LocalTime.of(6, 30)))
        assertEquals(null, repo.targetCalendar())
        assertEquals(listOf("Setor laporan"), repo.day(today).map { (it as AgendaItem.Task).todo.text })
        assertEquals(mapOf(today to 1), repo.counts(today, 7))
    }
}
