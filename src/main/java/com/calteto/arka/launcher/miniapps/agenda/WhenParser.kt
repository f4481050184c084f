/*
 * Turns a casual Indonesian phrase into a When holding a date, a time of day, a repeat rule and a
 * length in minutes, and separately strips those phrases out so that only the title is left. parse
 * works on a lowercased copy and goes in a fixed order: repeat rules first, then the time, then
 * the date, then the duration. The time comes before the date because bare weekdays and time-only
 * input use it to choose between today and a later day. strip reuses the same regexes without case
 * sensitivity, so any pattern added to parse also needs adding to STRIP to be removed from titles.
 */
package com.calteto.arka.launcher.miniapps.agenda

import java.time.DayOfWeek
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.temporal.TemporalAdjusters

/**
 * Mem-parse potongan waktu/tanggal dari ucapan sehari-hari berbahasa Indonesia
 * ("besok jam 9", "tanggal 5 Oktober", "senin depan malam").
 */
object WhenParser {

    /**
     * value is the captured group text and range is the span of the whole match, so callers can
     * inspect suffixes such as "depan" or "jam" that lie outside the group.
     */
    private data class Span(val value: String, val range: IntRange)

    /**
     * Returns null when there is no match; if the group did not take part in the match, value is
     * an empty string rather than null.
     */
    private fun span(regex: Regex, text: String, group: Int = 1): Span? =
        regex.find(text)?.let { Span(it.groupValues[group], it.range) }

    /**
     * Friday and Sunday each have two spellings that map to the same DayOfWeek.
     */
    private val DAYS = mapOf(
        "senin" to DayOfWeek.MONDAY,
        "selasa" to DayOfWeek.TUESDAY,
        "rabu" to DayOfWeek.WEDNESDAY,
        "kamis" to DayOfWeek.THURSDAY,
        "jumat" to DayOfWeek.FRIDAY,
        "jum'at" to DayOfWeek.FRIDAY,
        "sabtu" to DayOfWeek.SATURDAY,
        "minggu" to DayOfWeek.SUNDAY,
        "ahad" to DayOfWeek.SUNDAY,
    )

    /**
     * A list's position gives its month number, so the order must stay January to December.
     */
    private val MONTHS: List<List<String>> = listOf(
        listOf("januari", "jan"), listOf("februari", "feb", "pebruari"),
        listOf("maret", "mar"), listOf("april", "apr"), listOf("mei"),
        listOf("juni", "jun"), listOf("juli", "jul"),
        listOf("agustus", "agu", "agt", "ags", "agus"),
        listOf("september", "sep", "sept"), listOf("oktober", "okt"),
        listOf("november", "nov", "nop"), listOf("desember", "des"),
    )
    /**
     * Index plus one, so an unknown name gives 0; callers only pass names that MONTH_RE has
     * already matched.
     */
    private fun month(name: String): Int = MONTHS.indexOfFirst { name in it } + 1
    /**
     * Longer names come first so the alternation prefers "januari" over its prefix "jan".
     */
    private val MONTH_RE = MONTHS.flatten().sortedByDescending { it.length }.joinToString("|")
    private val DAY_RE = DAYS.keys.joinToString("|") { Regex.escape(it) }

    /**
     * The negative lookahead keeps "tiap hari senin" out of DAILY so that it is handled as a
     * weekday repeat.
     */
    private val REPEAT_DAILY = Regex("""\b(?:tiap|setiap)\s+hari\b(?!\s+(?:$DAY_RE)\b)""")
    private val REPEAT_DAY = Regex("""\b(?:tiap|setiap)\s+(?:hari\s+)?($DAY_RE)\b""")
    /**
     * "minggu" is also Sunday in DAY_RE, and REPEAT_DAY is checked first, so "tiap minggu" becomes
     * weekly from Sunday; this only catches "pekan" on its own.
     */
    private val REPEAT_WEEK = Regex("""\b(?:tiap|setiap)\s+(?:minggu|pekan)\b""")
    private val REPEAT_DATE = Regex("""\b(?:tiap|setiap)\s+tanggal\s+(\d{1,2})\b""")
    private val REPEAT_MONTH = Regex("""\b(?:tiap|setiap)\s+bulan\b""")
    private val REPEAT_YEAR = Regex("""\b(?:tiap|setiap)\s+tahun\b""")

    private val TODAY = Regex("""\b(?:hari\s+ini|nanti|(subuh|pagi|siang|sore|petang|malam)\s+ini)\b""")
    private val TOMORROW = Regex("""\b(?:besok|esok)(?:\s+hari)?\b""")
    private val AFTER_TOMORROW = Regex("""\blusa\b""")
    private val IN_DAYS = Regex("""\b(\d{1,3})\s+hari\s+lagi\b""")
    private val NEXT_WEEK = Regex("""\b(?:minggu|pekan)\s+depan\b""")
    private val NEXT_MONTH = Regex("""\bbulan\s+depan\b""")
    /**
     * Group 2 catches an optional "depan"; parse checks for it by looking at the whole match text.
     */
    private val WEEKDAY = Regex("""\b(?:hari\s+)?($DAY_RE)(\s+depan)?\b""")
    private val DATE_NAMED = Regex("""\b(?:tanggal\s+|tgl\.?\s*)?(\d{1,2})\s+($MONTH_RE)\b\.?(?:\s+(\d{4}))?""")
    /**
     * Reads day first, then month: "5/10" is 5 October and "5/10/24" is in 2024.
     */
    private val DATE_NUM = Regex("""\b(\d{1,2})[/-](\d{1,2})(?:[/-](\d{2,4}))?\b""")
    private val DATE_DAY = Regex("""\b(?:tanggal|tgl\.?)\s*(\d{1,2})\b""")

    private val TIME_HALF = Regex("""\b(?:jam\s+|pukul\s+)?setengah\s+(\d{1,2})\b""")
    private val TIME_WORD = Regex("""\b(?:jam|pukul)\s*(\d{1,2})(?:[.:](\d{2}))?\b""")
    /**
     * The lookarounds stop "12.30" from being taken out of longer numbers such as "05.10.2024".
     */
    private val TIME_BARE = Regex("""(?<![\d/.:-])(\d{1,2})[.:](\d{2})(?![\d/.:-])""")
    private val PERIOD_RE = Regex("""\b(subuh|pagi|siang|sore|petang|malam)\b""")

    private val DURATION = Regex("""\bselama\s+(\d{1,3})\s+(jam|menit)\b""")

    /**
     * Converts a spoken hour plus a day period to 24-hour time: "7 malam" gives 19:00, "12 malam"
     * gives 00:00, "2 siang" gives 14:00 and "3 sore" gives 15:00. An out-of-range hour or minute
     * gives null.
     */
    private fun adjust(h0: Int, min: Int, period: String?): LocalTime? {
        if (h0 !in 0..24 || min !in 0..59) return null
        // The modulo turns hour 24 into midnight.
        var h = h0 % 24
        when (period) {
            "malam" -> if (h in 6..11) h += 12 else if (h == 12) h = 0
            "pagi", "subuh" -> if (h == 12) h = 0
            "siang" -> if (h in 1..5) h += 12
            "sore", "petang" -> if (h in 1..11) h += 12
        }
        return LocalTime.of(h, min)
    }

    /** null kalau tanggal tak valid di kalender (mis. 31 Nov). */
    private fun safeDate(y: Int, m: Int, d: Int): LocalDate? =
        runCatching { LocalDate.of(y, m, d) }.getOrNull()

    /** Tanggal d di bulan ym, dipotong ke panjang bulan itu: "tiap tanggal 31"
     *  di bulan Feb = akhir Februari, bukan 31 Maret. */
    private fun clampDayOfMonth(d: Int, ym: LocalDate) = ym.withDayOfMonth(d.coerceIn(1, ym.lengthOfMonth()))

    /** "tanggal <d>" tanpa bulan: tanggal itu bulan ini kalau belum lewat,
     *  kalau sudah lewat bulan berikutnya (30 Feb pun menghasilkan Februari). */
    private fun nextMonthDay(today: LocalDate, d: Int): LocalDate {
        // Example: on 20 March, d=10 has already passed, so the result is 10 April; d=25 gives 25
        // March.
        val thisMonth = clampDayOfMonth(d, today)
        return if (thisMonth.isBefore(today)) clampDayOfMonth(d, today.plusMonths(1).withDayOfMonth(1)) else thisMonth
    }

    /**
     * now is a parameter so that tests can fix "today"; every relative date and every past-time
     * check is measured against it.
     */
    fun parse(text: String, now: LocalDateTime = LocalDateTime.now()): When {
        // Tanda kutip miring jadi lurus dulu.
        // Every pattern is written lowercase, so matching depends on this lowercased copy.
        val t = text.lowercase().replace('’', '\'')
        val today = now.toLocalDate()

        var date: LocalDate? = null
        var repeat = Repeat.NONE

        // —— Aturan ulang: menang atas kata "hari ini" ——
        span(REPEAT_DATE, t)?.let {
            repeat = Repeat.MONTHLY
            // "tiap tanggal 0" becomes 1 and values above 31 become 31, so later clamping only has
            // to handle short months.
            val day = it.value.toInt().coerceIn(1, 31)
            date = nextMonthDay(today, day)
        }
        // nextOrSame means that "tiap senin" said on a Monday starts today.
        if (repeat == Repeat.NONE) span(REPEAT_DAY, t)?.let { repeat = Repeat.WEEKLY; date = today.with(TemporalAdjusters.nextOrSame(DAYS.getValue(it.value))) }
        if (repeat == Repeat.NONE) {
            // Only one rule applies, and when several words are present, daily wins over weekly,
            // then monthly, then yearly.
            repeat = when {
                REPEAT_DAILY.containsMatchIn(t) -> Repeat.DAILY
                REPEAT_WEEK.containsMatchIn(t) -> Repeat.WEEKLY
                REPEAT_MONTH.containsMatchIn(t) -> Repeat.MONTHLY
                REPEAT_YEAR.containsMatchIn(t) -> Repeat.YEARLY
                else -> Repeat.NONE
            }
        }

        // —— Waktu ——
        val period = span(PERIOD_RE, t)?.value
        var time: LocalTime? = null
        // "setengah 8" means 7:30, so the hour is one less.
        span(TIME_HALF, t)?.let { time = adjust(it.value.toInt() - 1, 30, period) }
        // Both span calls return the first match, so the hour and minute come from the same "jam"
        // phrase; a missing minute is an empty string, which becomes 0.
        if (time == null) span(TIME_WORD, t, 1)?.let { h -> span(TIME_WORD, t, 2)?.let { m -> time = adjust(h.value.toInt(), m.value.toIntOrNull() ?: 0, period) }
        }
        if (time == null) span(TIME_BARE, t, 1)?.let { h -> span(TIME_BARE, t, 2)?.let { m -> time = adjust(h.value.toInt(), m.value.toInt(), period) } }
        // With a period but no clock time, a default is used: subuh 05:00, pagi 08:00, siang
        // 12:00, sore or petang 16:00, otherwise 19:00.
        if (time == null && period != null) time = when (period) {
            "subuh" -> LocalTime.of(5, 0); "pagi" -> LocalTime.of(8, 0); "siang" -> LocalTime.of(12, 0)
            "sore", "petang" -> LocalTime.of(16, 0); else -> LocalTime.of(19, 0)
        }

        // —— Tanggal acara (hanya kalau belum dikunci oleh aturan ulang, kecuali tanggal bernama pada ulang bulanan/tahunan) ——
        if (date == null && (repeat == Repeat.NONE || ((repeat == Repeat.YEARLY || repeat == Repeat.MONTHLY) && DATE_NAMED.containsMatchIn(t)))) {
            when {
                // "lusa" is checked before "besok", so "besok lusa" gives two days ahead.
                AFTER_TOMORROW.containsMatchIn(t) -> date = today.plusDays(2)
                TOMORROW.containsMatchIn(t) -> date = today.plusDays(1)
                else -> {
                    // Each branch's let yields Unit once its pattern matches, so matched is
                    // non-null even when safeDate rejected the date (for example "31 November").
                    // In that case the fallbacks below are skipped and date stays null.
                    val matched = span(IN_DAYS, t)?.let { date = today.plusDays(it.value.toLong()) }
                    ?: DATE_NAMED.find(t)?.let { m ->
                        val yexp = m.groupValues[3].toIntOrNull()
                        // Without an explicit year, a date that has passed moves to next year: on
                        // 10 March, "5 Januari" gives 5 January of the following year.
                        date = safeDate(yexp ?: today.year, month(m.groupValues[2]), m.groupValues[1].toInt())
                            ?.let { d -> if (yexp == null && d.isBefore(today)) d.plusYears(1) else d }
                    }
                    ?: DATE_NUM.find(t)?.let { m ->
                        val yexp = m.groupValues[3].toIntOrNull()?.let { if (it < 100) 2000 + it else it }
                        date = safeDate(yexp ?: today.year, m.groupValues[2].toInt(), m.groupValues[1].toInt())
                            ?.let { d -> if (yexp == null && d.isBefore(today)) d.plusYears(1) else d }
                    }
                    ?: span(DATE_DAY, t)?.let { date = nextMonthDay(today, it.value.toInt()) }
                    ?: span(WEEKDAY, t, 1)?.let {
                        val dow = DAYS.getValue(it.value)
                        // Slicing by the match range includes the optional " depan" that follows
                        // the weekday name.
                        val spanText = t.substring(it.range)
                        date = when {
                            // next excludes today, so "senin depan" said on a Monday gives the
                            // following Monday, and said on a Sunday gives tomorrow.
                            spanText.contains("depan") -> today.with(TemporalAdjusters.next(dow))
                            // The same weekday stays today unless a time is given that has already
                            // passed: "senin jam 9" said on Monday at 10:00 gives next Monday.
                            dow == today.dayOfWeek && (time == null || time!!.isAfter(now.toLocalTime())) -> today
                            else -> today.with(TemporalAdjusters.next(dow))
                        }
                    }
                    // These run only if none of the specific date patterns matched at all.
                    if (matched == null) when {
                        NEXT_WEEK.containsMatchIn(t) -> date = today.plusWeeks(1)
                        NEXT_MONTH.containsMatchIn(t) -> date = today.plusMonths(1)
                        TODAY.containsMatchIn(t) -> date = today
                        // Waktu saja tanpa tanggal: lewat sudah → besok, belum → hari ini.
                        time != null -> date = if (time!!.isAfter(now.toLocalTime())) today else today.plusDays(1)
                    }
                }
            }
        }
        // Aturan ulang tanpa tanggal eksplisit = mulai hari ini.
        if (date == null && repeat != Repeat.NONE) date = today

        // —— Durasi ——
        var durationMin: Int? = null
        // "selama 2 jam" gives 120, and "selama 45 menit" gives 45.
        span(DURATION, t)?.let { durationMin = it.value.toInt() * if (t.substring(it.range).contains("jam")) 60 else 1 }

        return When(date, time, repeat, durationMin)
    }

    /** Buang potongan waktu berbahasa Indonesia dari teks, sisakan judulnya. */
    fun strip(text: String): String {
        var s = text
        // Each match is replaced with a space so that neighbouring words do not join; the
        // case-insensitive copies let this work on text that has not been lowercased.
        for (r in STRIP) s = s.replace(Regex(r.pattern, RegexOption.IGNORE_CASE), " ")
        // Kata-kata transisi yang terbaca menggantung setelah waktunya dibuang
        s = DANGLING.replace(s, " ")
        // Example: "Ingatkan saya rapat besok jam 9" loses "besok" and "jam 9", then "Ingatkan
        // saya", which leaves "Rapat" after trimming and capitalising.
        return s.replace(Regex("\\s+"), " ").trim().trim(',', '.', '-', ' ')
            .replaceFirstChar { it.uppercaseChar() }
    }

    // Ekspresi yang dibuang oleh strip, diambil dari parse
    private val STRIP = listOf(REPEAT_DATE, REPEAT_DAY, REPEAT_DAILY, REPEAT_WEEK, REPEAT_MONTH,
        REPEAT_YEAR, DURATION, TIME_HALF, TIME_WORD, TIME_BARE, DATE_NAMED, DATE_NUM, DATE_DAY, IN_DAYS,
        NEXT_WEEK, NEXT_MONTH, WEEKDAY, TOMORROW, AFTER_TOMORROW, TODAY, PERIOD_RE)
    // Kata-kata transisi yang terbaca menggantung setelah waktunya dibuang
    private val DANGLING = Regex("""\b(?:pada|pd|di|jam|pukul|hari|tanggal|tgl|mulai|nanti|ya|dong|tolong|ingatkan(?:\s+saya)?|ingetin(?:\s+aku)?|jangan\s+lupa|catat)\b""", RegexOption.IGNORE_CASE)
}
