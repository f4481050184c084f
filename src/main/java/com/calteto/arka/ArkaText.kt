package com.calteto.arka

/**
 * Murni (tanpa Context / Android): filter wake-word, pembersih untuk TTS,
 * dan deteksi mode.
 */
object ArkaText {

    // ─── Angka ke kata bahasa Indonesia ─────────────────────────────────────
    // Angka dalam balasan diucapkan sebagai kata; hanya teks suara yang
    // diubah, tampilan tetap memakai angka asli.

    private val SATUAN = listOf(
        "nol", "satu", "dua", "tiga", "empat", "lima",
        "enam", "tujuh", "delapan", "sembilan", "sepuluh", "sebelas"
    )

    val BULAN = listOf(
        "Januari", "Februari", "Maret", "April", "Mei", "Juni",
        "Juli", "Agustus", "September", "Oktober", "November", "Desember"
    )

    /**
     * Worked numbers: 15 gives "lima belas", 250 gives "dua ratus lima puluh", 1250 gives "seribu
     * dua ratus lima puluh", 1500000 gives "satu juta lima ratus ribu".
     */
    fun terbilang(n: Long): String = when {
        n < 0 -> "minus " + terbilang(-n)
        // SATUAN runs from 0 to 11, so 10 and 11 have their own words and only 12 to 19 are built
        // with "belas".
        n < 12 -> SATUAN[n.toInt()]
        n < 20 -> terbilang(n - 10) + " belas"
        n < 100 -> join(terbilang(n / 10) + " puluh", n % 10)
        n < 200 -> join("seratus", n - 100)
        n < 1000 -> join(terbilang(n / 100) + " ratus", n % 100)
        n < 2000 -> join("seribu", n - 1000)
        else -> {
            var hasil = n.toString()
            for ((nilai, nama) in listOf(
                1_000_000_000_000L to "triliun",
                1_000_000_000L to "miliar",
                1_000_000L to "juta",
                1_000L to "ribu"
            )) {
                // The first scale not larger than n is used, and the quotient may itself be 1000
                // or more: 5000000000000000 gives "lima ribu triliun".
                if (n >= nilai) {
                    hasil = join(terbilang(n / nilai) + " " + nama, n % nilai)
                    break
                }
            }
            hasil
        }
    }

    private fun join(head: String, rest: Long) =
        if (rest > 0) "$head ${terbilang(rest)}" else head

    private fun intPart(txt: String): String {
        // Pemisah ribuan ("." atau "," yang diperlakukan sebagai ribuan) dibuang
        val bersih = txt.replace(".", "").replace(",", "")
        // Lebih dari 15 digit: eja per-digit
        if (bersih.length > 15)
            // Strings longer than 15 digits never reach toLong; for example, "1234567890123456" is
            // read as "satu dua tiga …".
            return bersih.map { SATUAN[it - '0'] }.joinToString(" ")
        return terbilang(bersih.toLong())
    }

    fun numberWords(txt: String): String {
        if (txt.matches(Regex("""\d{1,3}(\.\d{3})+"""))) return intPart(txt)
        // Group 1 takes every digit and dot greedily, so the last "," or "." before the final
        // digits is the decimal mark: "1.250,75" gives "seribu dua ratus lima puluh koma tujuh
        // lima".
        val m = Regex("""(\d[\d.]*)[,.](\d+)""").matchEntire(txt)
        // If exactly three digits follow one separator, it is read as thousands unless it is a
        // comma after dot-grouped thousands: "1,250" gives "seribu dua ratus lima puluh", not
        // "satu koma dua lima nol".
        if (m != null && (txt[m.groupValues[1].length] == ',' && '.' in m.groupValues[1] ||
                !m.groupValues[1].plus(".").plus(m.groupValues[2])
                .matches(Regex("""\d{1,3}(\.\d{3})+""")))) {
            val bulat = intPart(m.groupValues[1])
            val pecahan = m.groupValues[2].map { SATUAN[it - '0'] }.joinToString(" ")
            return "$bulat koma $pecahan"
        }
        return intPart(txt)
    }

    private const val NUM = """\d{1,3}(?:\.\d{3})+(?:,\d+)?|\d+(?:[.,]\d+)?"""

    private val RUPIAH_RE = Regex(
        """\bRp\.?\s*($NUM)(\s*(?:rb|ribu|jt|juta|m|miliar|t|triliun)\b)?""",
        RegexOption.IGNORE_CASE
    )
    private val PERCENT_RE = Regex("""($NUM)\s*%""")
    /**
     * The lookbehind skips a dash after a letter, digit or another dash, so "COVID-19", "10-20"
     * and "--3" get no "minus".
     */
    private val MINUS_RE = Regex("""(?<![\w-])-(\d)""")
    private val NUM_RE = Regex(NUM)
    private val SPACES_RE = Regex("""\s+""")

    private val RUPIAH_SUFFIX = mapOf("rb" to "ribu", "jt" to "juta", "m" to "miliar", "t" to "triliun")

    /** Ubah angka dalam teks jadi kata — dipakai HANYA untuk suara. */
    fun speechify(text: String): String {
        // Order matters because every pass before NUM_RE consumes its own digits; otherwise
        // "14.30" would read as a decimal and "Q3" as "Qtiga".
        var t = text
        // tanggal ISO → "12 Maret 2026" lebih mudah diucapkan.
        t = Regex("""\b(\d{4})-(\d{2})-(\d{2})\b""").replace(t) { m ->
            val bln = m.groupValues[2].toInt()
            // The day loses its leading zero ("05" becomes 5). An invalid month leaves the date
            // unchanged, and NUM_RE then reads each part on its own.
            if (bln in 1..12) "${m.groupValues[3].toInt()} ${BULAN[bln - 1]} ${m.groupValues[1]}" else m.value
        }
        // jam 24-jam: "pukul 14.30" → "pukul empat belas lewat tiga puluh menit".
        // Khusus jam/menit (tepat dua digit menit) supaya tak bentrok ribuan "14.300".
        t = Regex("""\b(pukul|jam)\s*(\d{1,2})[.:](\d{2})\b""", RegexOption.IGNORE_CASE).replace(t) { m ->
            val menit = m.groupValues[3].toLong()
            // At minute 00 only the hour is spoken: "pukul 14.00" gives "pukul empat belas".
            val lewat = if (menit > 0) " lewat ${terbilang(menit)} menit" else ""
            "${m.groupValues[1]} ${terbilang(m.groupValues[2].toLong())}$lewat"
        }
        t = Regex("""\bQ([1-4])\b""").replace(t) { m -> "kuartal ${terbilang(m.groupValues[1].toLong())}" }
        // "Rp 120.000.000" → "seratus dua puluh juta rupiah"
        t = RUPIAH_RE.replace(t) { m ->
            val sfx = m.groupValues[2].trim()
            // Only the short forms are expanded; a full word such as "Juta" is kept as written.
            val skala = if (sfx.isEmpty()) "" else " " + (RUPIAH_SUFFIX[sfx.lowercase()] ?: sfx)
            "${numberWords(m.groupValues[1])}$skala rupiah"
        }
        t = PERCENT_RE.replace(t) { m -> "${numberWords(m.groupValues[1])} persen" }
        // "-3" di depan angka (bukan sambungan kata) dibaca "minus"
        t = MINUS_RE.replace(t, "minus $1")
        t = NUM_RE.replace(t) { m -> numberWords(m.value) }
        // "°C" is replaced before "°", otherwise the "C" would be left after "derajat".
        t = t.replace("&", " dan ").replace("°C", " derajat Celsius").replace("°", " derajat")
        return t.replace(SPACES_RE, " ").trim()
    }

    private val MARKDOWN_RE = Regex("""[*_#`>|~]+""")
    private val EMOJI_RE = Regex("""[\x{1F000}-\x{1FAFF}\x{2600}-\x{27BF}\x{FE0F}]""")
    private val BULLET_RE = Regex("(?m)^\\s*[-\u2022]\\s+")

    /** Buang bullet, markdown, dan emoji sebelum teks disuarakan. */
    fun cleanForSpeech(text: String): String {
        // Bullets are stripped only at line starts, because '-' is not in MARKDOWN_RE and minus
        // signs inside text must stay.
        var t = BULLET_RE.replace(text, "")
        t = MARKDOWN_RE.replace(t, "")
        return EMOJI_RE.replace(t, "")
    }

    // ─── Filter wake-word ───────────────────────────────────────────────────
    // "[salam] Arkha[,] <perintah>". Ejaan STT bervariasi:
    // Arkha/Arka/Harkha/Harka/Arkah/Arga/Rka.
    private const val NAME = """(?:h?ar[kc]h?a?[hn]?|arga|rka)"""

    // Sapaan opsional di depan nama (non-capturing, supaya tidak ikut
    // masuk ke sisa perintah).
    private const val GREET =
        """(?:hei|hey|hai|hi|halo|hallo|helo|oke|okey|okay|ok|eh|yo|ayo|permisi)"""
    /**
     * The text must start with an optional greeting and then the name. The lookahead keeps the
     * name a whole word, and trailing punctuation is consumed so the rest starts at the command.
     */
    private val WAKE_RE = Regex(
        """^\s*(?:$GREET\s*[,.!]?\s*)?$NAME(?![\p{L}\p{N}])[\s,.!?:;-]*""",
        setOf(RegexOption.IGNORE_CASE)
    )

    data class WakeMatch(val woke: Boolean, val rest: String)

    /** "Hei, Arkha, berapa total Q3?" → (woke, "Berapa total Q3?") */
    fun matchWake(text: String): WakeMatch {
        val m = WAKE_RE.find(text) ?: return WakeMatch(false, text.trim())
        val rest = text.substring(m.range.last + 1).trim()
        val capped = rest.replaceFirstChar { it.uppercaseChar() }
        return WakeMatch(true, capped)
    }

    // ─── Keputusan wake-gate murni ──────────────────────────────────────────
    // Wake mati → kirim apa adanya. Wake nyala: panggilan dengan isi dikirim,
    // panggilan kosong dijawab ACK; tanpa panggilan hanya dikirim selama
    // jendela follow-up masih berlaku, selain itu diabaikan.

    enum class WakeAction { SEND, ACK, IGNORE }

    data class WakeDecision(val action: WakeAction, val text: String)

    fun decideWake(
        text: String, wakeOn: Boolean, nowMs: Long, followUpUntilMs: Long
    ): WakeDecision {
        /**
         * The original untrimmed text is sent when wake is off and in the follow-up branches; only
         * the woken branch uses the trimmed, capitalised rest.
         */
        if (!wakeOn) return WakeDecision(WakeAction.SEND, text) // wake mati: kirim apa adanya
        val (woke, rest) = matchWake(text)
        if (woke) return if (rest.isNotEmpty())
            WakeDecision(WakeAction.SEND, rest)
        else WakeDecision(WakeAction.ACK, "")
        /**
         * The window is exclusive: when nowMs equals followUpUntilMs the text is ignored.
         */
        return if (nowMs < followUpUntilMs)
            WakeDecision(WakeAction.SEND, text)
        else WakeDecision(WakeAction.IGNORE, text)
    }

    // ─── Pemenggal kalimat untuk TTS streaming ──────────────────────────────
    // Balasan yang masuk bertahap dipotong jadi kalimat lengkap supaya bisa
    // disuarakan satu demi satu. Panjang minimum mencegah potongan remeh
    // jadi ucapan terpisah.

    /** Potong kalimat lengkap dari [buffer]: kalimat lengkap + sisa
     *  yang belum berakhiran tanda kalimat (dibawa ke panggilan berikut). */
    fun takeSentences(buffer: String, minLength: Int = 12): Pair<List<String>, String> {
        val hasil = mutableListOf<String>()
        var mulai = 0
        for (i in buffer.indices) {
            val c = buffer[i]
            // An end mark counts only when whitespace follows it inside the buffer. A final "." at
            // the buffer's end, or "3.5", is therefore never cut. Length is measured from mulai,
            // including leading whitespace.
            val akhir = (c == '.' || c == '!' || c == '?' || c == '\n') &&
                (i + 1 < buffer.length && buffer[i + 1].isWhitespace()) &&
                i + 1 - mulai >= minLength
            if (akhir) {
                val potong = buffer.substring(mulai, i + 1).trim()
                if (potong.isNotEmpty()) hasil.add(potong)
                mulai = i + 1
            }
        }
        // With the default length, "Halo semuanya. Ini ringkasan" gives ["Halo semuanya."] and "
        // Ini ringkasan"; the remainder keeps its leading space.
        return hasil to buffer.substring(mulai)
    }

    // ─── Ekspresi di dalam balasan ──────────────────────────────────────────
    private val EXPR_TAG = Regex("""<\s*(laugh|sigh|breath)\s*/?\s*>""", RegexOption.IGNORE_CASE)
    private val ANY_TAG = Regex("""<[^<>]{0,20}>""")
    private val EXPR_SOUND = mapOf("laugh" to ", hahaha, ", "sigh" to ". Hhh… ", "breath" to "… ")

    /** Sisakan hanya [max] tag ekspresi pertama dari kiri; sisanya diganti
     *  spasi supaya kata di kiri-kanannya tetap terpisah. */
    fun limitExpressions(text: String, max: Int): String {
        // If max is 0 or less, every tag becomes a space.
        var seen = 0
        return EXPR_TAG.replace(text) { m ->
            seen++
            if (seen <= max) m.value else " "
        }
    }

    /** Balasan jadi teks suara: dengan [keep] tag ekspresi diganti bunyinya
     *  (", hahaha, ", ". Hhh… ", "… "), tanpa [keep] jadi spasi. Tag lain
     *  dibuang, lalu tanda baca dan spasi dirapikan. */
    fun expressionsForSpeech(text: String, keep: Boolean): String {
        // The ⟦…⟧ placeholders are not angle-bracket tags, so ANY_TAG cannot erase them.
        var t = EXPR_TAG.replace(text) { m ->
            if (keep) " \u27E6${m.groupValues[1].lowercase()}\u27E7 " else " "
        }
        t = ANY_TAG.replace(t, " ")
        // Ellipses become "…" first so the period cleanup below does not treat them as stray dots.
        t = Regex("""\.{3,}""").replace(t, "\u2026")
        t = Regex("""\s*\u27E6(\w+)\u27E7\s*""").replace(t) { m -> EXPR_SOUND[m.groupValues[1]] ?: " " }
        // koma yang menempel ke tanda baca lain dibuang
        t = Regex("""\s*,\s*([.,!?])""").replace(t, "$1")
        // For example, "Bagus. <sigh> oke" first becomes "Bagus.. Hhh… oke" and then "Bagus. Hhh…
        // oke".
        t = Regex("""([.!?])\s*[,.]\s*(?!\.)""").replace(t, "$1 ")
        t = Regex("""^[\s,.]+(?=\w)""").replace(t, "")
        // akhiran koma diganti titik
        t = Regex("""([,.]\s*)$""").replace(t.trim()) { m ->
            if (m.groupValues[1].contains(",")) "." else m.groupValues[1]
        }
        // Runs of "…" with nearby dots or commas are collapsed to ASCII "...".
        t = Regex("""[.,]*\u2026(?:[\s.,]*\u2026)*[.,]*""").replace(t, "...")
        return Regex("""\s+""").replace(t, " ").trim()
    }

    // ─── Teks kartu tampilan ────────────────────────────────────────────────
    // Buang '*' dan tag, lalu rapikan spasi ganda.
    fun displayText(text: String): String =
        ANY_TAG.replace(text.replace("*", ""), " ")
            .replace(Regex("\\s{2,}"), " ").trim()

    // ─── Perintah mode percakapan ───────────────────────────────────────────
    // Tiap pola menuntut kata kerja perintah sebelum "mode podcast", supaya
    // obrolan biasa yang sekadar menyebut mode tidak terpicu.
    private val PODCAST_ON_RE =
        Regex("""\b(aktifkan|aktifin|nyalakan|nyalain|masuk|mulai|pakai|pake|ganti|pindah|switch)\b.{0,12}\bmode\s+podcast\b""",
            RegexOption.IGNORE_CASE)
    private val PODCAST_OFF_RE =
        Regex("""\b(matikan|matiin|nonaktifkan|keluar|stop|berhenti|akhiri|udahan|selesai|tutup)\b.{0,12}\bmode\s+podcast\b|\bmode\s+(normal|biasa|formal)\b""",
            RegexOption.IGNORE_CASE)

    /** "normal" | "podcast" | null (bukan perintah mode). Matikan dicek
     *  lebih dulu. */
    fun modeCommand(text: String): String? = when {
        // "Off" is checked first, so "stop pakai mode podcast" matches both patterns and returns
        // "normal".
        PODCAST_OFF_RE.containsMatchIn(text) -> "normal"
        PODCAST_ON_RE.containsMatchIn(text) -> "podcast"
        else -> null
    }

    // ─── Jawaban konfirmasi dan deteksi niat ────────────────────────────────

    private val YES_RE = Regex(
        """^\s*(ya|iya|iyah|yes|yup|oke|ok|okay|boleh|lanjut|lanjutkan|setuju|silakan|jalankan|gas)\b[\s.!,]*(\w+[\s.!,]*){0,3}$""",
        RegexOption.IGNORE_CASE
    )
    /**
     * The \b means "gas", a yes word, is not read as "ga".
     */
    private val NO_RE = Regex(
        """^\s*(tidak|nggak|ngga|enggak|gak|ga|no|batal|batalkan|jangan|cancel|tidak usah|nggak usah|gak jadi|nggak jadi)\b""",
        RegexOption.IGNORE_CASE
    )
    private val CALC_RE = Regex("""\b(berapa|hitung|hitungkan|kali|dibagi|ditambah|dikurangi|persen|rata-rata)\b|%""", RegexOption.IGNORE_CASE)
    private val TODO_RE = Regex("""\b(to-?do|tugas)\b""", RegexOption.IGNORE_CASE)
    private val MEMO_RE = Regex("""\b(ingat|ingatkan|catat|simpan)\b""", RegexOption.IGNORE_CASE)
    private val VIEW_RE = Regex("""\b(grafik|tabel|bandingkan|checklist|daftar|pilihan|tampilkan)\b""", RegexOption.IGNORE_CASE)

    /** Ucapan murni iya/setuju? (jawab konfirmasi "Lanjut?") */
    fun isYes(text: String) = YES_RE.matches(text)
    /** Ucapan diawali tidak/batal? (jawab konfirmasi) */
    fun isNo(text: String) = NO_RE.containsMatchIn(text)

    // ─── Filler ─────────────────────────────────────────────────────────────
    /** Semua kalimat filler, gaya santai ([casual]) atau baku. */
    fun fillers(casual: Boolean): List<String> = if (casual)
        listOf("Bentar, gue itung dulu.", "Oke, gue siapin tampilannya.",
            "Oke, gue cek dulu.", "Siap.", "Bentar ya.")
    else listOf("Sebentar, saya hitung dulu.", "Sebentar, saya siapkan tampilannya.",
        "Oke, saya cek daftar tugasnya.", "Baik.", "Sebentar ya.")

    /** Filler sesuai niat ucapan; tanpa niat yang dikenali hanya diberi
     *  filler umum bila [cold], selain itu null. */
    fun filler(text: String, casual: Boolean, cold: Boolean): String? = when {
        CALC_RE.containsMatchIn(text) -> if (casual) "Bentar, gue itung dulu." else "Sebentar, saya hitung dulu."
        VIEW_RE.containsMatchIn(text) -> if (casual) "Oke, gue siapin tampilannya." else "Sebentar, saya siapkan tampilannya."
        TODO_RE.containsMatchIn(text) -> if (casual) "Oke, gue cek dulu." else "Oke, saya cek daftar tugasnya."
        MEMO_RE.containsMatchIn(text) -> if (casual) "Siap." else "Baik."
        else -> if (cold) (if (casual) "Bentar ya." else "Sebentar ya.") else null
    }
}
