package com.calteto.arka.launcher.miniapps.reader

/**
 * Pulls a title and readable text out of an HTML page with regexes.
 *
 * Tag stripping goes wrong in scripts and comments, so those are
 * removed whole first.
 */
object ArticleExtractor {

    // DOT_MATCHES_ALL: patterns are run across the whole document, and a
    // header, script or figure routinely spans lines.
    private val options = setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL)

    private val DROP = Regex("<(script|style|noscript|svg|nav|header|footer|aside|form|figure|iframe|button)\\b.*?</\\1\\s*>", options)
    private val COMMENT = Regex("<!--.*?-->", options)
    private val TITLE = Regex("<title[^>]*>(.*?)</title>", options)
    private val OG_TITLE = Regex("<meta[^>]+property=[\"']og:title[\"'][^>]+content=[\"']([^\"']+)[\"']", options)
    private val H1 = Regex("<h1[^>]*>(.*?)</h1>", options)

    /**
     * These are greedy: each runs from the first opening tag to the last closing one, so a nested
     * container of the same name stays whole.
     */
    private val ARTICLE = Regex("<article\\b[^>]*>(.*)</article>", options)
    private val MAIN = Regex("<main\\b[^>]*>(.*)</main>", options)
    private val BODY = Regex("<body\\b[^>]*>(.*)</body>", options)

    /**
     * The backreference makes a block close on its own tag name. IGNORE_CASE lets "<P>…</p>"
     * match.
     */
    private val BLOCK = Regex("<(h[1-4]|p|li|blockquote)\\b[^>]*>(.*?)</\\1\\s*>", options)

    private val TAG = Regex("<[^>]+>")
    private val BR = Regex("<br\\s*/?>", RegexOption.IGNORE_CASE)
    private val SPACES = Regex("[ \\t\u00a0]+")
    private val ENTITY = Regex("&(#x[0-9a-fA-F]+|#\\d+|[a-zA-Z]+);")

    /** Named entities that are decoded; the rest pass through as written. */
    private val NAMED = mapOf(
        "amp" to "&", "lt" to "<", "gt" to ">", "quot" to "\"", "apos" to "'",
        "nbsp" to " ", "ndash" to "–", "mdash" to "—", "hellip" to "…",
        "laquo" to "«", "raquo" to "»", "rsquo" to "’", "lsquo" to "‘",
        "rdquo" to "”", "ldquo" to "“", "copy" to "©",
    )

    fun extract(html: String): Article {
        // Comments are removed first so a tag name inside a comment can't start or end a DROP
        // match. Dropped elements become a space so the text on either side stays apart.
        val cleaned = DROP.replace(COMMENT.replace(html, ""), " ")

        // The first non-blank candidate wins, in the order og:title, first <h1>, then <title>.
        val title = listOf(OG_TITLE, H1, TITLE).firstNotNullOfOrNull { pattern ->
            pattern.find(cleaned)?.groupValues?.get(1)?.let { inline(it).takeIf(String::isNotBlank) }
        }.orEmpty()

        // Narrow to the likeliest container; a miss keeps the whole document.
        val scope = ARTICLE.find(cleaned)?.groupValues?.get(1)
            ?: MAIN.find(cleaned)?.groupValues?.get(1)
            ?: BODY.find(cleaned)?.groupValues?.get(1)
            ?: cleaned

        // The tag is lowercased because a match may be "H2". Headings are exempt from the
        // 40-character floor.
        val blocks = BLOCK.findAll(scope)
            .map { it.groupValues[1].lowercase() to inline(it.groupValues[2]) }
            // Short blocks are dropped unless they are headings.
            .filter { (tag, text) -> text.isNotBlank() && (tag.startsWith("h") || text.length >= 40) }
            .map { it.second }
            .toList()

        val text = if (blocks.isNotEmpty()) dedupe(blocks).joinToString("\n\n")
        else TAG.replace(BR.replace(scope, "\n"), "").lines()
            .map(::inline)
            .filter { it.length >= 40 }
            .joinToString("\n\n")

        // <title> often carries "article | Site" or the site prefix.
        val cleanTitle = title.substringBefore(" | ").substringBefore(" - ").trim()
        return Article(cleanTitle.ifBlank { title }, text)
    }

    /** Drops repeated blocks, keeping the first of each. */
    private fun dedupe(blocks: List<String>): List<String> {
        val seen = HashSet<String>()
        return blocks.filter { seen.add(it) }
    }

    /** One block's worth of tags, entities and whitespace, flattened. */
    private fun inline(html: String): String {
        // <br> becomes a space before other tags are removed, so "one<br>two" gives "one two", not
        // "onetwo".
        val s = TAG.replace(BR.replace(html, " "), "")
        // Entities are decoded after tags are stripped, so "&lt;b&gt;" stays as the text "<b>". A
        // decoded &#160; is then collapsed by SPACES.
        return decodeEntities(s).replace(SPACES, " ")
            .replace(Regex("\\s*\\n\\s*"), " ")
            .trim()
    }

    /**
     * Numeric references outside the Unicode range, or too long for an Int, are left as written.
     * "&#x2014;" gives "—".
     */
    fun decodeEntities(s: String): String = ENTITY.replace(s) { m ->
        val e = m.groupValues[1]
        when {
            e.startsWith("#x") || e.startsWith("#X") ->
                e.substring(2).toIntOrNull(16)?.takeIf(Character::isValidCodePoint)
                    ?.let { String(Character.toChars(it)) } ?: m.value
            e.startsWith("#") ->
                e.substring(1).toIntOrNull()?.takeIf(Character::isValidCodePoint)
                    ?.let { String(Character.toChars(it)) } ?: m.value
            else -> NAMED[e.lowercase()] ?: m.value
        }
    }
}
