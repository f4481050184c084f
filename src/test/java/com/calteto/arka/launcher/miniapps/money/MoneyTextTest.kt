/*
 * Checks the MoneyText helpers that read Indonesian money notes and questions into amounts, drafts
 * and answers, all against one fixed today and a small list of Txn records. The tests cover four
 * areas: amounts, notes into drafts, questions answered from the records, and whole-number
 * formatting of percents and rupiah. Questions go through ask, which runs query and then answer,
 * so the parsing step and the answering step are checked together.
 */
package com.calteto.arka.launcher.miniapps.money

import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class MoneyTextTest {
    /** Wednesday 11 March 2026. */
    private val today = LocalDate.of(2026, 3, 11)

    @Test
    fun amountsReadRupiahUnitsAndSkipYearsAndWeights() {
        // Each amount shows a unit rule. A dot groups thousands (12.000 → 12,000) and a comma is a
        // decimal (1,5 jt → 1,500,000). The k, miliar and rp markers scale or prefix the number.
        assertEquals(
            listOf(12_000L, 1_500_000L, 25_000L, 2_000_000_000L, 1_250L),
            MoneyText.amounts("Rp12.000, 1,5 jt, 25k, 2 miliar, rp1.250").map { it.second },
        )
        // A number after a year word, a number glued to kg and a bare 500 with no unit all yield
        // no amount.
        assertEquals(emptyList<Long>(), MoneyText.amounts("tahun 2024 beras 25kg 500").map { it.second })
        // number reads one dot group as thousands ("1.250" → 1250.0) and a comma as a decimal
        // ("1,25" → 1.25), and gives null for "1.2.3".
        assertEquals(listOf(1.25, 1250.0, null), listOf("1,25", "1.250", "1.2.3").map(MoneyText::number))
    }

    @Test
    fun notesBecomeDraftsSharingTheirDate() {
        // Both drafts take the date word that only follows the second item, one day before today,
        // and each gets its own category.
        assertEquals(
            listOf(
                Draft(25_000, Flow.OUT, "makan", "Makan bakso", today.minusDays(1)),
                Draft(50_000, Flow.OUT, "transport", "Bensin", today.minusDays(1)),
            ),
            MoneyText.parse("makan bakso 25rb, bensin 50 ribu kemarin", today),
        )
        assertEquals(listOf(Draft(5_000_000, Flow.IN, "gaji", "Gaji maret", today)), MoneyText.parse("gaji maret 5jt", today))
        // A note with no known category still becomes a draft, under "lainnya" with sure = false.
        assertEquals(listOf(Draft(300_000, Flow.OUT, "lainnya", "Servis laptop", today, sure = false)), MoneyText.parse("servis laptop 300rb", today))
        // A note with no amount gives no draft.
        assertEquals(emptyList<Draft>(), MoneyText.parse("beli beras", today))
        // A weekday before "kemarin" names that day, not yesterday.
        assertEquals(today.minusDays(2), MoneyText.date("senin kemarin makan 20rb", today)?.first)
    }

    /**
     * Three records fall in today's month and one in the month before, so month totals, breakdowns
     * and comparisons each have data on both sides.
     */
    private val txns = listOf(
        Txn("1", today, 25_000, Flow.OUT, "makan", "Bakso"),
        Txn("2", today.minusDays(1), 300_000, Flow.OUT, "belanja", "Sepatu"),
        Txn("3", LocalDate.of(2026, 2, 5), 100_000, Flow.OUT, "makan", "Restoran"),
        Txn("4", today, 5_000_000, Flow.IN, "gaji", "Gaji"),
    )

    private fun ask(question: String) = MoneyText.answer(MoneyText.query(question), txns, today)

    @Test
    fun questionsAreAnsweredFromTheRecords() {
        assertTrue(MoneyText.isQuestion("pengeluaran bulan ini"))
        assertFalse(MoneyText.isQuestion("total belanja 50k"))
        assertEquals("Pengeluaran makan & minum bulan ini: **Rp25.000** dari 1 catatan.", ask("berapa pengeluaran makan bulan ini?"))
        assertEquals("Pemasukan bulan ini: **Rp5.000.000** dari 1 catatan.", ask("berapa pemasukan bulan ini"))
        // Shares are whole percents of the month's total: 300,000 / 325,000 = 92.3% → 92 and
        // 25,000 / 325,000 = 7.7% → 8.
        assertEquals(
            "Pengeluaran bulan ini **Rp325.000**:\n- Belanja: Rp300.000 (92%)\n- Makan & Minum: Rp25.000 (8%)",
            ask("rincian pengeluaran bulan ini"),
        )
        // This month so far against the same stretch of last month: 1–11 February.
        assertEquals(
            "Pengeluaran makan & minum bulan ini Rp25.000 vs bulan lalu Rp100.000 (1 Feb–11 Feb): **turun Rp75.000** (75%).",
            ask("bandingkan makan bulan ini"),
        )
        // The fuel word maps to the transport category, which has no records, so the empty-result
        // sentence comes back instead of a zero total.
        assertEquals("Belum ada catatan pengeluaran transportasi bulan ini.", ask("berapa habis bensin bulan ini"))
        assertEquals(Period.LAST_MONTH, MoneyText.query("berapa pengeluaran bulan kemarin").period)
    }

    @Test
    fun budgetsAndReceiptsCountInWholeNumbers() {
        // 25,000 / 30,000 = 83.3% → "83%". A zero budget yields "0%", and an exactly used budget
        // yields "100%".
        assertEquals(listOf("83%", "0%", "100%"), listOf(MoneyText.percent(25_000, 30_000), MoneyText.percent(5, 0), MoneyText.percent(30_000, 30_000)))
        // Items summing to 30,000 still add up against a total of 30,050, which is 50 off. A
        // single 18,000 item against 30,000 does not add up.
        assertTrue(MoneyText.receiptAddsUp(listOf(18_000, 12_000), 30_050))
        assertFalse(MoneyText.receiptAddsUp(listOf(18_000), 30_000))
        // short keeps 9,500 in full but writes 12,300 as "12,3 rb" and 2,000,000 as "2 jt". rupiah
        // puts the minus sign before "Rp".
        assertEquals(listOf("Rp9.500", "Rp12,3 rb", "Rp2 jt", "-Rp1.234.567"), listOf(MoneyText.short(9_500), MoneyText.short(12_300), MoneyText.short(2_000_000), MoneyText.rupiah(-1_234_567)))
    }
}
