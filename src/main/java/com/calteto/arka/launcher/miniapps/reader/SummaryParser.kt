/*
 * Turns loose summary text into points and terms. parse walks the lines in order: header lines
 * switch the current section, and other lines have bullet markers stripped before plainText cleans
 * them. bullets is a simpler listing that ignores sections.
 */
package com.calteto.arka.launcher.miniapps.reader

object SummaryParser {

    private val BULLET = Regex("""^\s*(?:[-*•]|\d+[.)])\s+""")
    /**
     * Matches a line holding only a section word, optionally wrapped in *, # or spaces and ending
     * in a colon, such as "**Istilah:**".
     */
    private val HEADER = Regex("""^\s*[*#\s]*(ringkasan|istilah|poin|summary|terms?)[*\s]*:?[*\s]*$""", RegexOption.IGNORE_CASE)

    /** Splits the text into summary points and at most five "term: definition" pairs. */
    fun parse(raw: String): Summary {
        val points = mutableListOf<String>()
        val terms = mutableListOf<Pair<String, String>>()
        var section = "ringkasan"

        for (line in raw.lines()) {
            if (line.isBlank()) continue
            val head = HEADER.find(line)
            if (head != null) {
                // "Istilah" or "term(s)" opens the terms section; any other header word returns to
                // points.
                section = if (head.groupValues[1].lowercase().startsWith("istilah") ||
                    head.groupValues[1].lowercase().startsWith("term")) "istilah" else "ringkasan"
                continue
            }
            val stripped = BULLET.replace(line, "")
            val clean = plainText(stripped)
            if (clean.isEmpty() || clean.startsWith("(tidak ada", true)) continue

            if (section == "istilah") {
                // Prefers the first ": " and falls back to the first ':' when there is none; a
                // cleaned line "API: Application interface" splits at 3 into "API" and
                // "Application interface".
                val sep = clean.indexOf(": ").takeIf { it > 0 } ?: clean.indexOf(':')
                // Lines with nothing before or after the separator are dropped, as are lines
                // without a colon.
                if (sep in 1 until clean.length - 1) {
                    val term = clean.substring(0, sep).trim()
                    val def = clean.substring(sep + 1).trim().removePrefix(" ").trim()
                    terms += term to def
                }
            } else {
                // once a point exists, unbulleted lines are skipped if the text has bulleted lines
                if (!BULLET.containsMatchIn(line) && points.isNotEmpty() &&
                    raw.lines().any { BULLET.containsMatchIn(it) }
                ) {
                    continue
                }
                points.add(clean)
            }
        }
        return Summary(points, terms.take(5))
    }

    /** Bulleted lines without their markers, or all non-empty trimmed lines if none are bulleted. */
    fun bullets(raw: String): List<String> {
        // With no bulleted line at all, "Foo\n\n Bar " yields ["Foo", "Bar"].
        val marked = raw.lines().filter { BULLET.containsMatchIn(it) }.map { plainText(BULLET.replace(it, "")) }.filter { it.isNotEmpty() }
        if (marked.isNotEmpty()) return marked
        return raw.lines().map { it.trim() }.filter { it.isNotEmpty() }
    }
}
