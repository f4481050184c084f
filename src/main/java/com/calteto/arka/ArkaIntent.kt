package com.calteto.arka

/**
 * Pengenal maksud berbasis pola, tanpa menyentuh jaringan:
 *
 *   1. Apakah tuturan ini memang permintaan melihat To-Do? → `list_tasks`.
 *   2. Apakah tuturan ini memang perintah Hitung?          → `calculate`.
 *
 * Tuturan yang tidak cocok dengan pola mana pun menghasilkan null.
 */
object ArkaIntent {

    data class Route(val tool: String, val args: Map<String, String>)

    /** Kembalikan rute jika maksudnya jelas, atau null bila tidak ada yang cocok. */
    fun route(text: String): Route? = todos(text) ?: math(text)

    // ── To-Do ───────────────────────────────────────────────────────────────
    // Hanya permintaan MELIHAT daftar yang dirutekan; kata kerja pengubah membatalkan rute.
    private val TODO_WORD = Regex("""\b(to-?do|todo|tugas|tugasku|daftar tugas|task)\b""", RegexOption.IGNORE_CASE)
    private val ASKING =
        Regex("""\b(apa( saja| aja)?|lihat|liat|tampil\w*|cek|daftar|list|ada|sebut\w*|mana|berapa)\b""", RegexOption.IGNORE_CASE)
    private val CHANGING =
        Regex("""\b(tambah\w*|catat\w*|hapus\w*|buang|selesai\w*|tandai|centang|ubah|ganti|bikin|buat\w*|ingat\w*)\b""", RegexOption.IGNORE_CASE)
    private val DONE = Regex("""\b(selesai|beres|sudah)\b""", RegexOption.IGNORE_CASE)
    private val NOT_DONE = Regex("""\bbelum\s+(selesai|beres)\b""", RegexOption.IGNORE_CASE)

    private fun todos(text: String): Route? {
        if (!TODO_WORD.containsMatchIn(text)) return null
        if (!ASKING.containsMatchIn(text)) return null   // tanpa kata tanya, bukan permintaan daftar
        /**
         * A changing verb cancels the route, except words starting with "selesai", which only
         * choose the status filter below.
         */
        if (CHANGING.findAll(text).any { !it.value.startsWith("selesai", ignoreCase = true) && ASKING.containsMatchIn(text) }) {
            // "tampilkan ... tambah" ambigu, tanpa tebakan
            return null
        }
        /**
         * Any of selesai, beres or sudah asks for finished tasks, unless negated by a preceding
         * belum; otherwise unfinished ones are listed.
         */
        val status = if (DONE.containsMatchIn(text) && !NOT_DONE.containsMatchIn(text)) "selesai" else "belum"
        return Route("list_tasks", mapOf("status" to status))
    }

    // ── Hitung ──────────────────────────────────────────────────────────────
    private val MATH_ASK =
        Regex("""\b(hitung\w*|berapa|kalkulasi)\b|[=]""", RegexOption.IGNORE_CASE)

    // Bilangan, membiarkan pemisah ribuan (.) dan desimal (,)
    private const val NUM = """\d+(?:[.,]\d+)*"""
    /**
     * The trailing \b keeps short units from matching inside words: "5 minus 2" is not read as 5
     * miliar.
     */
    private val SCALE = Regex("""($NUM)\s*(ribu|rb|k|juta|jt|miliar|milyar|m|triliun)\b""", RegexOption.IGNORE_CASE)
    private val PERCENT_OF = Regex("""($NUM)\s*(?:%|persen)\s*(?:dari|of)\s*($NUM|\([^()]*\))""", RegexOption.IGNORE_CASE)

    internal fun math(text: String): Route? {
        if (!MATH_ASK.containsMatchIn(text)) return null
        var e = text.lowercase()

        // Normalisasi menjadi bentuk yang dipahami ArkaCalc
        e = SCALE.replace(e) { m -> "(${m.groupValues[1].plain()}*${m.groupValues[2].scale()})" }
        // This runs after SCALE, so a scaled base is already in parentheses and is kept whole:
        // "10% dari 2 juta" ⇒ "(10/100*(2*1000000))".
        e = PERCENT_OF.replace(e) { m ->
            val pct = m.groupValues[1].plain()
            val base = m.groupValues[2]
            "(${pct}/100*${if (base.startsWith("(")) base else base.plain()})"
        }
        e = e.replace(Regex("""\b(dikali(kan)?|kali)\b"""), "*")
            .replace(Regex("""\b(dibagi|bagi)\b"""), "/")
            .replace(Regex("""\b(ditambah|tambah|plus)\b"""), "+")
            .replace(Regex("""\b(dikurangi|kurang|minus)\b"""), "-")
            .replace(Regex("""\bpangkat\b"""), "**")
            // simbol perkalian hanya antar bilangan, supaya kalimat bebas tidak salah tafsir
            .replace(Regex("""(\d)\s*[x×]\s*(?=[\d(])"""), "$1*")

        // Ambil potongan ekspresi terpanjang; pada panjang sama, yang pertama menang.
        val expr = Regex("""[\d(][\d\s.,+\-*/%()]*[\d)%]""").findAll(e).map { it.value.trim() }
            .maxByOrNull { it.length } ?: return null
        // This counts digit characters, not numbers, so a lone "12" passes here and is stopped by
        // the operator check below.
        if (Regex("""\d""").findAll(expr).count() < 2) return null
        if (!Regex("""[+\-*/%]""").containsMatchIn(expr)) return null              // bukan komputasi
        // Rute hanya diberikan bila ArkaCalc mampu mengevaluasi ekspresinya
        return runCatching { ArkaCalc.evaluate(expr) }
            .fold({ Route("calculate", mapOf("expression" to expr)) }, { null })
    }

    private fun String.plain(): String {
        // "1.200.000" ⇒ 1200000 ; "1,5" ⇒ 1.5 (desimal)
        val noThousands = if (Regex("""^\d{1,3}(\.\d{3})+$""").matches(this)) replace(".", "") else this
        return noThousands.replace(',', '.')
    }

    /**
     * Called only with a unit matched by SCALE, so the fallback is triliun; "m" means miliar
     * (10^9), not juta.
     */
    private fun String.scale(): String = when (lowercase()) {
        "ribu", "rb", "k" -> "1000"
        "juta", "jt" -> "1000000"
        "miliar", "milyar", "m" -> "1000000000"
        else -> "1000000000000"   // triliun
    }
}
