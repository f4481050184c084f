package com.calteto.arka.launcher.miniapps.docs

/**
 * Rapikan sitasi yang ngarang di jawaban.
 *
 * Rule: buang bracket CUMA kalau SEMUA labelnya (di-split `,`/`;`) berlabel
 * sumber-svc tapi TIDAK ada di [sources] (ngarang). Kalau ada label yang cocok
 * sources → biarin seluruh bracket (multi-sumber valid). Label bukan format
 * sumber (mis. nama orang atau tahun `[2024]`) → biarin. [sources] kosong /
 * berisi `…` → biarin.
 */
object DocCite {
    /**
     * The optional leading space is removed with the bracket, so "naik [Hal. 9]." becomes "naik."
     * with no stray space. The content must be 1 to 60 characters, with no brackets or newlines.
     */
    private val BRACKET = Regex("""\s?\[([^\[\]\n]{1,60})]""")

    // Label ber-format sumber-svc. Nama orang, tahun
    // (`[2024]`), dll TIDAK diawali ini → jangan dibuang.
    private val LABEL = Regex("""^(Hal\.|Slide\b|Sheet\b|Bab\b|Awal\b)""")

    fun clean(answer: String, sources: List<String>): String {
        // Without a usable source list no label can be judged.
        if (sources.isEmpty() || sources.contains("…")) return answer
        // Each bracket is judged on its own.
        return BRACKET.replace(answer) { m ->
            val labels = m.groupValues[1].split(',', ';').map { it.trim() }
            when {
                labels.isEmpty() -> ""
                // ada label bukan-sumber (nama orang/tahun/dll) → biarin bracket
                labels.any { !LABEL.containsMatchIn(it) } -> m.value
                // ada label yang cocok sources → valid → biarin bracket
                labels.any { it in sources } -> m.value
                // semua label berlabel-sumber tapi tak ada yang di sources → ngarang → buang
                else -> ""
            }
        }
    }
}
