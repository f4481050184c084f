/*
 * Turns free-form Indonesian money notes into transaction drafts, answers spending questions over
 * stored transactions, and formats rupiah amounts, dates and CSV exports. parse finds one date
 * with date and cuts it out of the text, splits the rest into parts, and joins parts until amounts
 * finds money in them; flowOf and guessCategory then pick the direction and category of each
 * draft. A question goes through isQuestion and query to build a Query, then through answer, which
 * narrows transactions with range and within and sums them with total or byCategory. The object
 * keeps no mutable state, and every date calculation is relative to the today argument.
 */
package com.calteto.arka.launcher.miniapps.money

import java.time.DayOfWeek
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.temporal.TemporalAdjusters
import java.util.Locale
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.roundToLong

/**
 * Memisah teks jadi catatan, membaca tanggal Bahasa Indonesia, menebak kategori,
 * dan menghitung angka.
 */
object MoneyText {

    /**
     * Order matters: guessCategory keeps the first category on a tie, so earlier entries win.
     * Matching tests " keyword" against text that words() pads and splits with spaces. A keyword
     * ending in a space, such as "teh ", therefore only matches a whole word, while one without
     * it, such as "beli", also matches longer words that start with it. "lainnya" has no keywords,
     * so it is never guessed.
     */
    val CATEGORIES: List<Category> = listOf(
        Category("makan", "Makan & Minum", Flow.OUT, listOf(
            "makan", "minum", "bakso", "nasi", "mie", "mi ", "soto", "sate", "ayam ", "kopi",
            "teh ", "es ", "jajan", "snack", "sarapan", "lunch", "dinner", "gofood", "grabfood",
            "shopeefood", "resto", "warung", "warteg", "padang", "martabak", "gorengan", "roti ",
            "kue ", "boba", "seblak", "pecel", "gado", "bubur", "burger", "pizza", "kfc", "mcd",
            "starbucks", "janji jiwa", "kenangan")),
        Category("transport", "Transportasi", Flow.OUT, listOf(
            "bensin", "pertalite", "pertamax", "solar", "bbm", "parkir", "tol ", "ojek",
            "ojol", "gojek", "grab", "gocar", "grabcar", "maxim", "taksi", "taxi", "krl",
            "mrt", "lrt", "transjakarta", "busway", "bus ", "kereta", "angkot", "servis motor",
            "servis mobil", "ganti oli", "tiket pesawat", "e-toll", "etoll")),
        Category("belanja", "Belanja", Flow.OUT, listOf(
            "belanja", "beli", "indomaret", "alfamart", "supermarket", "pasar", "sayur",
            "beras", "minyak goreng", "telur", "sabun", "shampo", "deterjen", "tokopedia",
            "shopee", "lazada", "baju", "celana", "sepatu", "tas ")),
        Category("tagihan", "Tagihan", Flow.OUT, listOf(
            "listrik", "pln", "token ", "pdam", "air ", "wifi", "indihome", "internet rumah",
            "bpjs", "cicilan", "kredit", "angsuran", "sewa ", "kos ", "kontrakan", "iuran",
            "asuransi", "pajak", "pbb", "netflix", "spotify", "youtube premium", "langganan")),
        Category("pulsa", "Pulsa & Data", Flow.OUT, listOf(
            "pulsa", "kuota", "paket data", "data ", "telkomsel", "indosat", "xl ",
            "tri ", "smartfren", "byu")),
        Category("kesehatan", "Kesehatan", Flow.OUT, listOf(
            "obat", "apotek", "dokter", "klinik", "rumah sakit", "rs ", "vitamin",
            "periksa", "gigi ", "lab ")),
        Category("hiburan", "Hiburan", Flow.OUT, listOf(
            "nonton", "bioskop", "film ", "game ", "top up", "topup", "konser", "liburan",
            "wisata", "hotel", "karaoke", "nongkrong")),
        Category("pendidikan", "Pendidikan", Flow.OUT, listOf(
            "sekolah", "spp", "kuliah", "ukt", "buku", "kursus", "les ", "seminar",
            "fotokopi", "print ")),
        Category("sosial", "Sosial & Ibadah", Flow.OUT, listOf(
            "sedekah", "infaq", "infak", "zakat", "kondangan", "sumbangan", "donasi",
            "kado", "hadiah", "arisan", "kolekte", "perpuluhan")),
        Category("lainnya", "Lainnya", Flow.OUT, emptyList()),

        Category("gaji", "Gaji", Flow.IN, listOf(
            "gaji", "gajian", "upah", "honor", "fee ", "thr", "bonus", "lembur", "insentif")),
        Category("usaha", "Usaha & Jualan", Flow.IN, listOf(
            "jualan", "penjualan", "laku ", "untung", "omzet", "dagangan", "orderan")),
        Category("masuk_lain", "Pemasukan lain", Flow.IN, listOf(
            "dikasih", "dikirimi", "terima ", "dapat ", "transferan", "cashback", "refund",
            "kembalian uang", "uang saku", "hadiah undian", "bunga ")),
    )

    /**
     * An unknown id falls back to "lainnya", so callers always get a category to show.
     */
    fun category(id: String): Category =
        CATEGORIES.firstOrNull { it.id == id } ?: CATEGORIES.first { it.id == "lainnya" }

    /**
     * Keeps the declaration order of CATEGORIES.
     */
    fun categories(flow: Flow): List<Category> = CATEGORIES.filter { it.flow == flow }

    // Angka yang berdiri sendiri sebagai bagian uang: "25k", "1,5 jt", "Rp12.000",
    // "2 juta". Pemisah ribuan boleh titik atau koma.
    private val AMOUNT = Regex(
        """(?i)(rp\.?\s?)?(\d[\d.,]*)\s?(ribu|rb|k|juta|jt|m(?:ilia|ilya)r)?(?![\p{L}\d])"""
    )

    /**
     * Each result pairs the character range of the match with its value in whole rupiah; parse
     * uses the ranges to cut amounts out of the note.
     */
    fun amounts(text: String): List<Pair<IntRange, Long>> =
        AMOUNT.findAll(text).mapNotNull { m -> amountOf(m) }.toList()

    /**
     * Example: "1,5 jt" gives raw "1,5", number 1.5, multiplier 1,000,000, value 1,500,000.
     * "Rp12.000" gives 12,000 with multiplier 1.
     */
    private fun amountOf(m: MatchResult): Pair<IntRange, Long>? {
        val hasRp = m.groupValues[1].isNotEmpty()
        val unit = m.groupValues[3].lowercase()
        // Strips a trailing dot or comma, such as a full stop after "25.000.", which would
        // otherwise break the separator rules in number.
        val raw = m.groupValues[2].trimEnd('.', ',')
        val base = number(raw) ?: return null
        val mult = when {
            // The regex only admits "m" as the start of miliar or milyar, so this branch means
            // billions.
            unit.startsWith("m") -> 1_000_000_000.0
            unit == "juta" || unit == "jt" -> 1_000_000.0
            unit == "ribu" || unit == "rb" || unit == "k" -> 1_000.0
            else -> 1.0
        }
        val value = base * mult
        // Angka polos tanpa Rp/satuan: kebanyakan tahun atau nomor, bukan uang.
        if (!hasRp && unit.isEmpty() && (value < 1000 || (value in 1900.0..2100.0 && raw.length == 4))) return null
        // Rejects zero and anything above a trillion.
        if (value <= 0 || value > 1e12) return null
        return m.range to value.roundToLong()
    }

    // "1.250.000" = 1250000 dan "1,5" = 1,5.
    // Tiga digit di belakang pemisah ribuan.
    fun number(raw: String): Double? {
        // Counting both separators decides which one is the decimal mark.
        val dots = raw.count { it == '.' }
        val commas = raw.count { it == ',' }
        val normalised = when {
            // "1.250,50" ends with a comma, so the dots go and the comma becomes a point, giving
            // 1250.5. "1,250.50" drops the commas, giving 1250.5.
            dots > 0 && commas > 0 -> {
                // Mana yang di belakang itu pemisah desimal.
                if (raw.lastIndexOf(',') > raw.lastIndexOf('.')) raw.replace(".", "").replace(',', '.')
                else raw.replace(",", "")
            }
            dots > 0 -> when {
                // "12.000" and "1.250.000" fit the three-digit grouping, so the dots are thousand
                // separators.
                Regex("""^\d{1,3}(\.\d{3})+$""").matches(raw) -> raw.replace(".", "")
                // Exactly one dot outside that grouping, such as "1.5", is kept as a decimal
                // point.
                dots == 1 -> raw // desimal: 1.5
                else -> return null
            }
            // Two or more commas in three-digit groups are thousand separators. A single comma is
            // always read as a decimal mark, so "1,5" gives 1.5.
            commas > 0 -> when {
                commas > 1 && Regex("""^\d{1,3}(,\d{3})+$""").matches(raw) -> raw.replace(",", "")
                commas == 1 -> raw.replace(',', '.')
                else -> return null
            }
            else -> raw
        }
        // Returns null for any other shape, such as "1.2.3".
        return normalised.toDoubleOrNull()
    }

    // --- Rp -----------------------------------------------------------------

    fun rupiah(v: Long): String {
        val neg = v < 0
        // Reverses the digits, cuts them into threes, joins them with dots and reverses back:
        // 1250000 becomes "1.250.000".
        val digits = abs(v).toString().reversed().chunked(3).joinToString(".").reversed()
        return (if (neg) "-" else "") + "Rp" + digits
    }

    // Bentuk ringkas: 1,2 jt, 340 rb.
    fun short(v: Long): String {
        // Thresholds use the magnitude; the sign is added back at the end.
        val a = abs(v)
        val s = when {
            // 1,234,567 becomes 1.234567, formatted "1.2", then "1,2", giving "Rp1,2 jt".
            a >= 1_000_000_000 -> "Rp${short(a / 1_000_000_000.0)} M"
            a >= 1_000_000 -> "Rp${short(a / 1_000_000.0)} jt"
            // Below 10,000 the full form is kept: 9,500 gives "Rp9.500", while 340,000 gives
            // "Rp340 rb".
            a >= 10_000 -> "Rp${short(a / 1_000.0)} rb"
            else -> rupiah(a)
        }
        return (if (v < 0) "-" else "") + s
    }

    private fun short(d: Double): String {
        // Locale.ROOT always writes a point as the decimal mark, which removeSuffix and replace
        // below rely on.
        val s = String.format(Locale.ROOT, "%.1f", d)
        return s.removeSuffix(".0").replace('.', ',')
    }

    // --- tanggal ------------------------------------------------------------

    private val DAYS = mapOf(
        "senin" to DayOfWeek.MONDAY, "selasa" to DayOfWeek.TUESDAY, "rabu" to DayOfWeek.WEDNESDAY,
        "kamis" to DayOfWeek.THURSDAY, "jumat" to DayOfWeek.FRIDAY, "jum'at" to DayOfWeek.FRIDAY,
        "sabtu" to DayOfWeek.SATURDAY, "minggu" to DayOfWeek.SUNDAY, "ahad" to DayOfWeek.SUNDAY,
    )
    /**
     * A month's number is its list position plus one; each inner list holds the accepted
     * spellings.
     */
    private val MONTHS = listOf(
        listOf("jan", "januari"), listOf("feb", "februari", "pebruari"), listOf("mar", "maret"),
        listOf("apr", "april"), listOf("mei"), listOf("jun", "juni"), listOf("jul", "juli"),
        listOf("agu", "agt", "agustus", "ags"), listOf("sep", "sept", "september"),
        listOf("okt", "oktober"), listOf("nov", "november", "nop"), listOf("des", "desember"),
    )

    /**
     * Returns 0 when the word is no month, because indexOfFirst gives -1.
     */
    private fun monthOf(word: String): Int = MONTHS.indexOfFirst { word in it } + 1

    /** Tanggal yang disebut dalam teks, kalau ada, dengan rentang katanya. */
    fun date(text: String, today: LocalDate): Pair<LocalDate, IntRange>? {
        // Returned ranges are positions in this lowercased copy, and parse applies them to the
        // text it passed in. The first pattern that matches wins.
        val t = text.lowercase()

        // Must run before the plain "kemarin" pattern, which would otherwise match this phrase as
        // one day back.
        Regex("""\bkemarin\s+lusa\b""").find(t)?.let { return today.minusDays(2) to it.range }
        // "3 hari lalu" gives today minus 3 days.
        Regex("""\b(\d{1,2})\s+hari\s+(yang\s+)?lalu\b""").find(t)?.let {
            return today.minusDays(it.groupValues[1].toLong()) to it.range
        }
        // The lookbehind skips "kemarin" right after a weekday name, so "senin kemarin" reaches
        // the weekday branch further down.
        Regex("""(?<!\b(?:senin|selasa|rabu|kamis|jumat|jum'at|sabtu|ahad|hari\s{1,5}minggu)\s{1,5})\b(kemarin|kemaren|kmrn|kmarin)\b""").find(t)?.let { return today.minusDays(1) to it.range }
        // Words for earlier today, such as "tadi pagi" or "barusan", all give today.
        Regex("""\b(hari\s+ini|tadi(\s+(pagi|siang|sore|malam))?|barusan)\b""").find(t)?.let { return today to it.range }

        // "tgl 5", "tanggal 5 mei"
        Regex("""\b(tgl|tanggal)\s*(\d{1,2})(\s+(\p{L}+))?\b""").find(t)?.let { m ->
            val month = monthOf(m.groupValues[4])
            // When the next word is no month, the range stops at the day digits, so "tgl 5 beli"
            // only removes "tgl 5" and "beli" stays in the note.
            val range = if (month > 0) m.range else m.range.first..m.groups[2]!!.range.last
            // If pastDay finds no valid date, the search moves on to the later patterns.
            pastDay(today, m.groupValues[2].toInt(), month.takeIf { it > 0 })?.let { return it to range }
        }

        // "5 mei" tanpa kata tanggal.
        for (m in Regex("""\b(\d{1,2})\s+(\p{L}{3,9})\b""").findAll(t)) {
            val month = monthOf(m.groupValues[2])
            if (month > 0) pastDay(today, m.groupValues[1].toInt(), month)?.let { return it to m.range }
        }

        // 16/7 atau 16/7/2026.
        Regex("""\b(\d{1,2})/(\d{1,2})(?:/(\d{2,4}))?\b""").find(t)?.let { m ->
            val year = m.groupValues[3].toIntOrNull()?.let { if (it < 100) it + 2000 else it }
            // Day and month are read in that order. An impossible date such as 31/2 throws,
            // becomes null and is skipped.
            runCatching {
                LocalDate.of(year ?: today.year, m.groupValues[2].toInt(), m.groupValues[1].toInt())
            }.getOrNull()?.let { d ->
                val fixed = if (year != null || !d.isAfter(today)) d else d.minusYears(1)
                return fixed to m.range
            }
        }

        // Hari dalam minggu, boleh ada "lalu"/"kemarin". Minggu hanya dikenali
        // sebagai "hari minggu".
        Regex("""\b(senin|selasa|rabu|kamis|jumat|jum'at|sabtu|ahad|hari\s+minggu)(\s+(lalu|kemarin|kmrn))?\b""").find(t)?.let { m ->
            DAYS[m.groupValues[1].split(Regex("""\s+""")).last()]?.let { dow ->
                val lalu = m.groupValues[3].isNotEmpty()
                // previousOrSame returns today when the named day is today.
                val d = today.with(TemporalAdjusters.previousOrSame(dow))
                // With "lalu" or "kemarin", a weekday that falls on today means the same day of
                // last week.
                return (if (lalu && d == today) d.minusWeeks(1) else d) to m.range
            }
        }
        // No date words were found, so parse falls back to today.
        return null
    }

    // Tanggal di masa lalu. Kalau hari itu malah ada di depan (17 ditulis hari ini 15),
    // yang dimaksud biasanya bulan lalu.
    private fun pastDay(today: LocalDate, day: Int, month: Int?): LocalDate? {
        // Without a month the day is taken in the current month. If that day is still ahead (17
        // typed on the 15th), the previous month is used.
        if (month == null) {
            val d = runCatching { today.withDayOfMonth(day) }.getOrNull() ?: return null
            // Gives null if the previous month lacks that day, for example the 31st after a 30-day
            // month.
            return if (d.isAfter(today)) runCatching { today.minusMonths(1).withDayOfMonth(day) }.getOrNull()
            else d
        }
        // With a month the current year is used, or the previous year if the date is still ahead.
        // 29 February in a non-leap year gives null.
        val d = runCatching { LocalDate.of(today.year, month, day) }.getOrNull() ?: return null
        return if (d.isAfter(today)) d.minusYears(1) else d
    }

    // --- kategori dan arah --------------------------------------------------

    private fun words(t: String): String =
        " " + t.lowercase().replace(Regex("""[^\p{L}\d' ]"""), " ").replace(Regex("""\s+"""), " ") + " "

    /** Kategori yang kalimatnya sebut, yang paling panjang kata cocoknya. */
    fun guessCategory(text: String, flow: Flow? = null): Category? {
        // Padding and single spaces let " keyword" match at word starts, including in multi-word
        // keywords.
        val t = words(text)
        // Each category scores the length of its longest matching keyword, and the highest score
        // wins. "beli kopi" scores 4 for belanja and 4 for makan; makan comes earlier, so it wins.
        // With no match the result is null.
        return CATEGORIES.filter { flow == null || it.flow == flow }
            .mapNotNull { c ->
                c.words.filter { t.contains(" $it") }.maxOfOrNull { it.trim().length }
                    ?.let { c to it }
            }
            .maxByOrNull { it.second }
            ?.first
    }

    /**
     * Case-insensitive whole words that mark money coming in.
     */
    private val INCOME = Regex("""(?i)\b(gaji|gajian|upah|honor|thr|bonus|lembur|insentif|dapat|dapet|dikasih|dikirimi|terima|nerima|transferan masuk|cashback|refund|pemasukan|masuk|jualan|penjualan|laku|untung|omzet)\b""")

    fun flowOf(text: String): Flow =
        when {
            // An income word only counts when no buying or paying word is present, so "dapat beli"
            // stays OUT.
            INCOME.containsMatchIn(text) && !Regex("""(?i)\b(bayar|beli|buat beli)\b""").containsMatchIn(text) -> Flow.IN
            else -> Flow.OUT
        }

    // --- mengurai catatan ---------------------------------------------------

    /**
     * "makan siang 25k tadi, kopi 18rb kemarin" jadi daftar draf. Kalimat disambung
     * dengan dan/sama/trus/lalu, koma, atau tanda tambah. Tanggal yang disebut dipakai
     * bersama untuk semua isi.
     */
    fun parse(text: String, today: LocalDate): List<Draft> {
        // One date is looked up in the whole text and shared by every draft.
        val date = date(text, today)
        val fallbackDate = date?.first ?: today
        // Kata tanggalnya dibuang lebih dulu, supaya tidak ikut teks masing-masing isi.
        var rest = date?.let { text.removeRange(it.second.first.coerceAtMost(text.length), (it.second.last + 1).coerceAtMost(text.length)) } ?: text

        // A comma splits only when a non-digit is on one side of it, so "1,5 jt" stays whole while
        // "25k, kopi" splits.
        val parts = rest.split(Regex("""(?i)\s*(\bdan\b|\bsama\b|\btrus\b|\blalu\b|\+|;|\n|,(?!\d)|(?<!\d),)\s*"""))
            .map { it.trim() }.filter { it.isNotEmpty() }

        // Sebuah isi = kalimat sampai dia sebut angka. "makan 25k di goten" adalah satu,
        // bukan "makan" lalu "di goten" yang tidak tahu sebelum apa maksudnya.
        val out = mutableListOf<Draft>()
        // Parts without an amount wait in chunk and are joined to the next part. "makan, 25k"
        // becomes one chunk, "makan 25k". Text after the last amount makes no draft.
        var chunk = ""
        for (part in parts) {
            chunk = (chunk + " " + part).trim()
            val amounts = amounts(chunk)
            if (amounts.isEmpty()) continue
            // All amounts in one chunk add up: "nasi 10rb teh 5rb" gives one draft of 15,000.
            val total = amounts.sumOf { it.second }
            // Dari belakang, supaya posisi yang lain tidak bergeser.
            var note = chunk
            for ((range, _) in amounts.asReversed()) note = note.removeRange(range)
            note = note.cleanNote()
            val flow = flowOf(chunk) // "gaji 5jt" itu masuk
            // Categories of the detected direction are tried first, then any category.
            val category = guessCategory(chunk, flow) ?: guessCategory(chunk)
            // Arah kategori lebih dulu; tanpa kategori, arah dari teks.
            out += Draft(total, category?.flow ?: flow, category?.id ?: if (flow == Flow.IN) "masuk_lain" else "lainnya", note, fallbackDate, category != null)
            chunk = ""
        }
        return out
    }

    private fun String.cleanNote(): String {
        // Drops filler and payment words and "rp", so only the description is left.
        var s = replace(Regex("""(?i)\b(tadi|habis|abis|bayar|buat|untuk|utk|seharga|harga|sebesar|total|rp\.?)\b"""), " ")
        s = s.replace(Regex("""\s+"""), " ").trim(' ', ',', '.', '-', ':')
        return s.replaceFirstChar { it.uppercaseChar() }
    }

    // --- tanya berapa -------------------------------------------------------

    private val QUESTION = Regex("""^(berapa|brp|apa|apakah|mana|kapan|tampilkan|lihat|bandingkan|banding|rincian|rinci|total|ringkas|rekap|pengeluaran|pemasukan)\b""")

    /** Bedakan catatan dari pertanyaan. */
    fun isQuestion(text: String): Boolean {
        // A question either ends with "?" or contains no amount and begins with a question word.
        // "total 50rb makan" has an amount, so it counts as a note.
        val t = text.trim().lowercase()
        return t.endsWith("?") || (amounts(t).isEmpty() && QUESTION.containsMatchIn(t))
    }

    fun query(text: String): Query {
        // Padding lets the checks below match whole phrases only.
        val t = words(text)
        // The first match wins and the default is the current month. "bulan kemarin" is kept out
        // of YESTERDAY so that it reaches LAST_MONTH.
        val period = when {
            t.contains(" hari ini ") -> Period.TODAY
            t.contains(" kemarin ") && !t.contains(" bulan kemarin ") -> Period.YESTERDAY
            t.contains(" minggu lalu ") || t.contains(" pekan lalu ") -> Period.LAST_WEEK
            t.contains(" minggu ini ") || t.contains(" pekan ini ") || t.contains(" seminggu ") -> Period.THIS_WEEK
            t.contains(" bulan lalu ") || t.contains(" bulan kemarin ") -> Period.LAST_MONTH
            t.contains(" tahun ini ") || t.contains(" setahun ") -> Period.THIS_YEAR
            t.contains(" semua ") || t.contains(" selama ini ") || t.contains(" total keseluruhan ") -> Period.ALL
            else -> Period.THIS_MONTH
        }
        val flow = when {
            Regex("""\b(pemasukan|masuk|gaji|penghasilan|pendapatan|dapat|dapet)\b""").containsMatchIn(t) -> Flow.IN
            else -> Flow.OUT
        }
        // Checked in this order, so a comparison word outranks "terbesar", which outranks listing
        // words.
        val kind = when {
            Regex("""\b(banding|bandingkan|dibanding|dibandingkan|vs|naik|turun|lebih boros|lebih hemat)\b""").containsMatchIn(t) -> Query.Kind.COMPARE
            Regex("""\b(terbesar|paling besar|paling mahal|terbanyak|paling banyak|termahal|paling boros)\b""").containsMatchIn(t) -> Query.Kind.BIGGEST
            Regex("""\b(per kategori|kategori|rincian|rinci|rekap|ke mana|kemana|buat apa saja|untuk apa saja)\b""").containsMatchIn(t) -> Query.Kind.BY_CATEGORY
            Regex("""\b(daftar|apa saja|list|tampilkan|lihat)\b""").containsMatchIn(t) -> Query.Kind.LIST
            else -> Query.Kind.TOTAL
        }
        // Period and question words are removed before guessing, so they cannot count toward a
        // category.
        val category = guessCategory(text.replace(Regex("""(?i)\b(pengeluaran|pemasukan|habis|berapa|total|bulan|minggu|hari|tahun|ini|lalu|kemarin)\b"""), " "))
        // Bandingkan selalu dari periode berjalan ke periode sebelumnya.
        val p = if (kind == Query.Kind.COMPARE) when (period) {
            Period.LAST_MONTH -> Period.THIS_MONTH
            Period.LAST_WEEK -> Period.THIS_WEEK
            Period.YESTERDAY -> Period.TODAY
            else -> period
        } else period
        // Kategori lebih pasti daripada kata arah.
        return Query(kind, category?.flow ?: flow, category?.id, p)
    }

    // --- hitung -------------------------------------------------------------

    fun range(p: Period, today: LocalDate): Pair<LocalDate, LocalDate> = when (p) {
        Period.TODAY -> today to today
        Period.YESTERDAY -> today.minusDays(1) to today.minusDays(1)
        Period.THIS_WEEK -> today.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY)) to today
        Period.LAST_WEEK -> {
            // The Monday of this week moved back 7 days, running through the following Sunday.
            val m = today.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY)).minusWeeks(1)
            m to m.plusDays(6)
        }
        Period.THIS_MONTH -> today.withDayOfMonth(1) to today
        Period.LAST_MONTH -> {
            val m = today.minusMonths(1).withDayOfMonth(1)
            // The whole previous month, from the 1st to its last day.
            m to m.withDayOfMonth(m.lengthOfMonth())
        }
        Period.THIS_YEAR -> today.withDayOfYear(1) to today
        Period.ALL -> LocalDate.of(1970, 1, 1) to today
    }

    /** Periode yang dibandingkan dengan p, kalau dia boleh dibandingkan. */
    fun previous(p: Period): Period? = when (p) {
        Period.TODAY -> Period.YESTERDAY
        Period.THIS_WEEK -> Period.LAST_WEEK
        Period.THIS_MONTH -> Period.LAST_MONTH
        else -> null
    }

    /**
     * Inclusive on both dates; a null flow or category means no filter on it.
     */
    fun within(list: List<Txn>, from: LocalDate, to: LocalDate, flow: Flow? = null, category: String? = null): List<Txn> =
        list.filter {
            !it.date.isBefore(from) && !it.date.isAfter(to) &&
            (flow == null || it.flow == flow) && (category == null || it.category == category)
        }

    fun total(list: List<Txn>) = list.sumOf { it.amount }

    /**
     * Sums per category id, largest first.
     */
    fun byCategory(list: List<Txn>): List<Pair<String, Long>> =
        list.groupBy { it.category }.mapValues { (_, v) -> v.sumOf { it.amount } }
            .entries.sortedByDescending { it.value }.map { it.key to it.value }

    /** Jawaban untuk satu pertanyaan. */
    fun answer(q: Query, all: List<Txn>, today: LocalDate): String {
        val (from, to) = range(q.period, today)
        val txns = within(all, from, to, q.flow, q.category)
        val word = if (q.flow == Flow.OUT) "Pengeluaran" else "Pemasukan"
        val what = (q.category?.let { " ${category(it).label.lowercase(Locale("id"))}" } ?: "")
        // A comparison still answers with no current transactions, because the previous period may
        // have some.
        if (txns.isEmpty() && q.kind != Query.Kind.COMPARE) return "Belum ada catatan ${word.lowercase(Locale("id"))}$what ${q.period.label}."

        return when (q.kind) {
            Query.Kind.TOTAL -> "$word$what ${q.period.label}: **${rupiah(total(txns))}** dari ${txns.size} catatan."

            // Each line shows the category's share of the total for the period.
            Query.Kind.BY_CATEGORY -> "$word$what ${q.period.label} **${rupiah(total(txns))}**:\n" +
                byCategory(txns).joinToString("\n") { (id, v) -> "- ${category(id).label}: ${rupiah(v)} (${percent(v, total(txns))})" }

            Query.Kind.BIGGEST -> {
                val top = txns.sortedByDescending { it.amount }.take(3)
                // first() cannot fail here, because an empty txns has already returned above.
                val topCategory = byCategory(txns).first()
                "Terbesar ${q.period.label}:\n" +
                    top.joinToString("\n") { "- ${it.note.ifBlank { category(it.category).label }}: ${rupiah(it.amount)} (${day(it.date)})" } +
                    if (q.category == null) "\n\nKategori terbesar: **${category(topCategory.first).label}** ${rupiah(topCategory.second)}." else ""
            }

            Query.Kind.COMPARE -> {
                val prev = previous(q.period) ?: Period.LAST_MONTH
                val (pf, pt) = range(prev, today)
                // Periode berjalan dibandingkan dengan bagian periode sebelumnya
                // yang sama panjangnya.
                val pt2 = when (q.period) {
                    // Compares equal lengths: on day 10, last month runs from its 1st to its 10th.
                    // The cap at pt handles a shorter previous month, so day 31 against a 30-day
                    // month ends on the 30th.
                    Period.THIS_MONTH -> minOf(pt, pf.plusDays((to.dayOfMonth - 1).toLong()))
                    // On a Wednesday (value 3), last week runs from Monday to Monday plus 2 days.
                    Period.THIS_WEEK -> minOf(pt, pf.plusDays((to.dayOfWeek.value - 1).toLong()))
                    else -> pt
                }
                val now = total(txns)
                val before = total(within(all, pf, pt2, q.flow, q.category))
                val delta = now - before
                val dir = when { delta > 0 -> "naik"; delta < 0 -> "turun"; else -> "sama" }
                // Sama tidak bisa disebut berapa persen: 0 dari 0 tidak punya persen.
                val say = if (before > 0 && delta != 0L) " (${percent(abs(delta), before)})" else ""
                "$word$what ${q.period.label} ${rupiah(now)} vs ${prev.label} ${rupiah(before)} " +
                    "(${day(pf)}–${day(pt2)}): **$dir ${rupiah(abs(delta))}**$say."
            }

            // Newest first, at most 15 lines, plus a count of the rest.
            Query.Kind.LIST -> "$word$what ${q.period.label}:\n" +
                txns.sortedByDescending { it.date }.take(15).joinToString("\n") { "- ${day(it.date)} · ${it.note.ifBlank { category(it.category).label }}: ${rupiah(it.amount)}" } +
                (if (txns.size > 15) "\n…dan ${txns.size - 15} lagi." else "")
        }
    }

    /**
     * Rounded to a whole percent, so 1 of 3 gives "33%". A zero or negative whole gives "0%".
     */
    fun percent(part: Long, whole: Long): String =
        if (whole <= 0) "0%" else "${(part * 100.0 / whole).roundToLong()}%"

    /**
     * Day and short month name in Indonesian.
     */
    private val DAY = DateTimeFormatter.ofPattern("d MMM", Locale("id"))
    fun day(d: LocalDate): String = d.format(DAY)

    // --- lampiran -----------------------------------------------------------

    /** Hasil bacaan nota dipercaya kalau isinya cocok dengan totalnya sendiri. */
    fun receiptAddsUp(items: List<Long>, total: Long): Boolean =
        items.isNotEmpty() && abs(items.sum() - total) <= max(100, total / 100)

    // --- ekspor -------------------------------------------------------------

    fun csv(list: List<Txn>): String {
        // A field containing a comma, quote or newline is wrapped in quotes, with inner quotes
        // doubled.
        fun f(s: String) = if (s.any { it == ',' || it == '"' || it == '\n' }) "\"" + s.replace("\"", "\"\"") + "\"" else s
        val head = "tanggal,jenis,kategori,catatan,jumlah"
        // Rows come out oldest first with the category label rather than its id, and the text ends
        // with a newline.
        return head + "\n" + list.sortedBy { it.date }.joinToString("\n") {
            listOf(it.date.toString(), if (it.flow == Flow.IN) "masuk" else "keluar",
                category(it.category).label, it.note, it.amount.toString()).joinToString(",") { s -> f(s) }
        } + "\n"
    }
}
