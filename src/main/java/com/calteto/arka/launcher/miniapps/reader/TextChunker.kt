/*
 * Splits plain text into chunks of whole paragraphs and selects the chunks that best match a
 * question. chunks builds on paragraphs and sends oversized paragraphs through splitLong. relevant
 * re-chunks at no more than 1200 characters and scores each chunk by shared non-stop words. It
 * then packs the best-scoring chunks within a character budget and rejoins them in their original
 * order.
 */
package com.calteto.arka.launcher.miniapps.reader

import kotlin.text.Regex

/**
 * Pemotong teks; murni Kotlin tanpa dependensi Android.
 */
object TextChunker {
    const val CHUNK_CHARS = 5000
    private val PARAGRAPHS = Regex("\\n\\s*\\n")
    /**
     * The lookbehind keeps the closing punctuation with its sentence and consumes only the
     * whitespace after it.
     */
    private val SENTENCE_END = Regex("(?<=[.!?])\\s+")

    fun paragraphs(text: String): List<String> =
        text.trim().split(PARAGRAPHS).map { it.trim() }.filter { it.isNotEmpty() }

    fun chunks(text: String, max: Int = CHUNK_CHARS): List<String> {
        val out = mutableListOf<String>()
        var cur = StringBuilder()
        for (p in paragraphs(text)) {
            val parts = if (p.length <= max) listOf(p) else splitLong(p, max)
            for (part in parts) {
                // The +2 reserves room for the blank-line separator; with max 5000, cur at 4000
                // and a 999-character part, 4000+999+2 exceeds 5000, so cur is flushed first.
                if (cur.length + part.length + 2 > max) flush(cur, out)
                if (cur.isNotEmpty()) cur.append("\n\n")
                cur.append(part)
            }
        }
        flush(cur, out)
        return out
    }

    private fun flush(cur: StringBuilder, out: MutableList<String>) {
        if (cur.isNotBlank()) out += cur.toString().trim()
        cur.clear()
    }

    private fun splitLong(p: String, max: Int): List<String> {
        val parts = mutableListOf<String>(); val buf = StringBuilder()
        for (s in p.split(SENTENCE_END)) {
            if (buf.length + s.length + 1 > max && buf.isNotEmpty()) { parts += buf.toString().trim(); buf.clear() }
            // A single sentence longer than max is cut into fixed max-length slices and bypasses
            // the buffer.
            if (s.length > max) { s.chunked(max).forEach { parts += it } } else buf.append(s).append(' ')
        }
        if (buf.isNotBlank()) parts += buf.toString().trim()
        return parts
    }

    private val WORD = Regex("[\\p{L}\\p{N}]{3,}")
    private val STOP = setOf("yang","dan","untuk","dari","dengan","ini","itu","pada","dalam","adalah","akan","juga","tidak","atau","ada","apa","siapa","kapan","mengapa","kenapa","bagaimana","berapa","mana","the","and","for","what","who","how","why","when","are","was","with")
    private fun words(s: String) = WORD.findAll(s.lowercase()).map { it.value }.filter { it !in STOP }.toSet()

    /** Potongan teks paling relevan terhadap pertanyaan, dipack sampai batas karakter. */
    fun relevant(text: String, question: String, budget: Int = CHUNK_CHARS): String {
        // Text that already fits is returned whole, without scoring.
        if (text.length <= budget) return text
        val chunks = chunks(text, minOf(1200, budget))
        val qw = words(question)
        fun overlap(c: String): Int { val cw = words(c); return cw.count { it in qw } }
        // The sort is stable, so chunks with equal overlap stay in document order.
        val ranked = chunks.indices.sortedByDescending { overlap(chunks[it]) }
        val picked = sortedSetOf<Int>(); var used = 0
        for (i in ranked) {
            // A chunk that does not fit is skipped rather than ending the loop, so smaller
            // lower-ranked chunks can still fill the budget; the sorted set joins picks in
            // document order.
            if (used + chunks[i].length > budget) continue
            picked += i; used += chunks[i].length + 2
        }
        return picked.joinToString("\n\n") { chunks[it] }
    }
}
