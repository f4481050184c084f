/*
 * Pins WhenParser's reading of Indonesian time phrases against a fixed clock, and pins how
 * AgendaAi builds a Draft from model fields or a guessed kind. Each case pairs a phrase with the
 * exact When expected.
 */
package com.calteto.arka.launcher.miniapps.agenda

import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import org.junit.Assert.assertEquals
import org.junit.Test

class WhenParserTest {
    /** Wednesday 11 March 2026, 10.00. */
    private val now = LocalDateTime.of(2026, 3, 11, 10, 0)

    private fun day(d: Int, m: Int = 3, y: Int = 2026) = LocalDate.of(y, m, d)

    /**
     * The phrase is the assertion message, so a failure names the case that broke.
     */
    private fun check(vararg cases: Pair<String, When>) =
        cases.forEach { (text, expected) -> assertEquals(text, expected, WhenParser.parse(text, now)) }

    @Test
    fun relativeDaysAndWeekdays() = check(
        "rapat besok jam 9" to When(day(12), LocalTime.of(9, 0)),
        "besok atau lusa" to When(day(13)),
        "3 hari lagi" to When(day(14)),
        "senin depan" to When(day(16)),
        "rabu jam 9" to When(day(18), LocalTime.of(9, 0)),
        "rabu jam 11" to When(day(11), LocalTime.of(11, 0)),
        "pekan depan" to When(day(18)),
    )

    @Test
    fun timesOfDayAndTimeAlone() = check(
        "makan jam 7 malam" to When(day(11), LocalTime.of(19, 0)),
        "setengah 9 malam" to When(day(11), LocalTime.of(20, 30)),
        "jam 12 malam" to When(day(12), LocalTime.of(0, 0)),
        "jam 3 sore" to When(day(11), LocalTime.of(15, 0)),
        "pukul 07.30" to When(day(12), LocalTime.of(7, 30)),
        "sore ini" to When(day(11), LocalTime.of(16, 0)),
    )

    @Test
    fun datesRollToTheNextYearAndImpossibleOnesStayEmpty() = check(
        "5 Oktober" to When(day(5, 10)),
        "tanggal 5 feb" to When(day(5, 2, 2027)),
        "5/10/27" to When(day(5, 10, 2027)),
        "31 November" to When(),
        "tanggal 10" to When(day(10, 4)),
    )

    @Test
    fun repeatsWinOverDayWordsAndDurationsAreRead() = check(
        "tiap senin jam 7" to When(day(16), LocalTime.of(7, 0), Repeat.WEEKLY),
        "setiap tanggal 31" to When(day(31), null, Repeat.MONTHLY),
        "minum obat tiap hari hari ini" to When(day(11), null, Repeat.DAILY),
        "tiap tahun" to When(day(11), null, Repeat.YEARLY),
        "ulang tahun ibu 5 Oktober tiap tahun" to When(day(5, 10), null, Repeat.YEARLY),
        "rapat besok selama 2 jam" to When(day(12), null, durationMin = 120),
    )

    @Test
    fun stripLeavesTheTitle() {
        assertEquals("Bayar listrik", WhenParser.strip("Ingatkan saya bayar listrik besok jam 9 pagi"))
        assertEquals("Senam", WhenParser.strip("senam tiap senin"))
    }

    @Test
    fun theModelsFieldsWinElseTheKindIsGuessed() {
        val w = WhenParser.parse("bayar listrik tiap bulan", now)
        assertEquals(EntryKind.REMINDER, AgendaAi.draft("bayar listrik tiap bulan", null, w, now.toLocalDate()).kind)
        // The model reply has bold around its label and a stray "**", and location "-"; the result
        // has the clean title "Beli beras", kind TASK and no date or time.
        val task = AgendaAi.draft("beli beras", "**Judul:** Beli beras **\nJENIS: tugas\nLOKASI: -", When(), now.toLocalDate())
        assertEquals(Draft("beli beras", "Beli beras", EntryKind.TASK, null, null), task)
        // A repeating task becomes a reminder, dated today, 15 minutes long.
        val repeating = AgendaAi.draft("cuci mobil", "JENIS: tugas", When(repeat = Repeat.WEEKLY), now.toLocalDate())
        assertEquals(Triple(EntryKind.REMINDER, day(11), 15), Triple(repeating.kind, repeating.date, repeating.durationMin))
        // With no model fields, a bare 19:00 time is guessed as an EVENT.
        assertEquals(EntryKind.EVENT, AgendaAi.guessKind("makan malam", When(time = LocalTime.of(19, 0))))
    }
}
