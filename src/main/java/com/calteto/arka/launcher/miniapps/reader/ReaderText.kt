package com.calteto.arka.launcher.miniapps.reader

/** Bersihkan sisa LaTeX serta penanda tebal/miring gaya Markdown. */
fun plainText(s: String): String = s
    .replace(Regex("""\\text\{([^}]*)\}"""), "$1")
    .replace("\\times", "×").replace("\\cdot", "·")
    .replace("\\%", "%").replace("\\approx", "≈").replace("\\pm", "±")
    .replace("$", "")
    .replace(Regex("""\*\*|__"""), "")
    .replace(Regex("""(?<![\w*])\*(?!\s)([^*\n]+?)(?<!\s)\*(?![\w*])"""), "$1")
    .replace(Regex("""(?<![\w_])_(?!\s)([^_\n]+?)(?<!\s)_(?![\w_])"""), "$1")
    .replace(Regex("[ \\t]{2,}"), " ")
    .trim()

private val URL_RE = Regex("""https?://\S+""", RegexOption.IGNORE_CASE)

/** Tautan di dalam masukan, bila semuanya memang tautan (tanpa narasi panjang). */
fun linkIn(input: String): String? {
    val m = URL_RE.find(input) ?: return null
    val narasi = input.replace(m.value, "").trim()
    // Over 120 characters of other text means the input is not treated as a link.
    if (narasi.length > 120) return null // narasi di sekitar tautan terlalu panjang
    // The \S+ match runs to the next whitespace, so trailing period, comma, bracket or quote marks
    // are dropped.
    return m.value.trimEnd('.', ',', ')', '"', '\'')
}

/** Judul ringkasan = kalimat pertama dari baris pertama yang berisi; dipotong bila lebih dari 70 huruf. */
fun titleFor(text: String): String {
    val line = text.trim().lineSequence().firstOrNull { it.isNotBlank() }.orEmpty().trim()
    // Splits only at whitespace that follows . ! or ?, so a dot inside a number does not end the
    // sentence.
    val kalimat = line.split(Regex("(?<=[.!?])\\s")).first().trim()
    // A longer sentence becomes its first 67 characters plus "…", at most 68 characters.
    return if (kalimat.length <= 70) kalimat else kalimat.take(67).trimEnd() + "…"
}
