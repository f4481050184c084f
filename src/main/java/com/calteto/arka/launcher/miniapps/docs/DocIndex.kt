/*
 * Splits a DocContent's sections into chunks of roughly chunkChars characters and precomputes
 * per-chunk term counts, token lengths and document frequencies at construction, so search can
 * score chunks with BM25. Chunks and queries go through the same tokens function, so any change to
 * stemming or stop words affects both sides. context returns every chunk when the document fits
 * the budget. Otherwise it takes top-ranked chunks plus their neighbours, or an even sample when
 * nothing matches, and prints them in document order under bracketed section labels.
 */
package com.calteto.arka.launcher.miniapps.docs

import kotlin.math.ln

/** Index potongan teks berlapis BM25 untuk retrieval khusus dokumen. */
class DocIndex(doc: DocContent, chunkChars: Int = 900) {

    val chunks: List<DocChunk> = chunk(doc, chunkChars)

    /**
     * The section label is counted with the text, so words in a section title also match queries.
     */
    private val terms: List<Map<String, Int>> = chunks.map { tokens(it.label + " " + it.text).groupingBy { t -> t }.eachCount() }
    private val lengths: List<Int> = terms.map { it.values.sum() }
    /**
     * With no chunks the average is NaN and fails the check, so it falls back to 1.0 and avoids
     * dividing by zero.
     */
    private val avgLen = lengths.average().takeIf { it > 0 } ?: 1.0
    /**
     * Counts chunks that contain a term, not total occurrences, because each chunk's keys are
     * distinct.
     */
    private val df: Map<String, Int> = HashMap<String, Int>().apply {
        for (t in terms) for (term in t.keys) put(term, (this[term] ?: 0) + 1)
    }

    companion object {
        private const val K1 = 1.4
        private const val B = 0.75

        private val STOP = setOf(
            "yang","dan","di","ke","dari","ini","itu","untuk","dengan","pada","adalah","dalam","akan","atau","juga","tidak",
            "ada","apa","siapa","bagaimana","berapa","kapan","mana","kenapa","mengapa","saja","aja","sih","dong","ya",
            "tolong","jelaskan","sebutkan","apakah","bisa","oleh","sebagai","the","a","an","of","to","in","and","is","are",
            "what","how","for","on","dokumen","file","isi"
        )
        private fun stem(w: String): String {
            for (s in listOf("nya", "lah", "kah", "pun", "ku", "mu")) {
                // A suffix is removed only if more than three characters remain, and only the
                // first match in list order is removed; for example, "rumahnya" becomes "rumah".
                if (w.length > s.length + 3 && w.endsWith(s)) return w.dropLast(s.length)
            }
            return w
        }
        fun tokens(s: String): List<String> =
            Regex("[\\p{L}\\p{N}]+").findAll(s.lowercase()).map { stem(it.value) }.filter { it.length > 1 && it !in STOP }.toList()

        private fun chunk(doc: DocContent, size: Int): List<DocChunk> {
            val out = ArrayList<DocChunk>()
            for (sec in doc.sections) {
                // Paragraphs break at blank lines, or at a newline followed by a bullet, heading
                // mark or numbered item.
                val paras = sec.text.split(Regex("\\n\\s*\\n|\\n(?=[-#*•]|\\d+[.)])"))
                    .map { it.trim() }.filter { it.isNotEmpty() }
                val buf = StringBuilder()
                fun flush() {
                    // The chunk id is out.size, so ids run sequentially across all sections and
                    // equal list indices.
                    if (buf.isNotBlank()) out += DocChunk(out.size, sec.label, buf.toString().trim())
                    buf.clear()
                }
                for (p in paras) {
                    // A paragraph of up to 1.5×size is appended whole, so a chunk can exceed size.
                    // With size 900, a 1300-character paragraph forms a chunk of more than 900
                    // characters.
                    if (buf.isNotEmpty() && buf.length + p.length > size) flush()
                    if (p.length > size * 1.5) {
                        for (s in p.split(Regex("(?<=\\n)|(?<=[.!?])\\s+"))) {
                            if (buf.isNotEmpty() && buf.length + s.length > size) flush()
                            buf.append(s).append(if (s.endsWith("\n")) "" else " ")
                        }
                    } else buf.append(p).append("\n\n")
                }
                flush()
            }
            return out
        }
    }

    /** BM25 memberi peringkat chunk; mengembalikan indeks teratas. */
    fun search(query: String, k: Int = 8): List<Int> {
        val qt = tokens(query).distinct()
        if (qt.isEmpty()) return emptyList()
        val n = chunks.size.toDouble()
        return chunks.indices.map { i ->
            val tf = terms[i]; var score = 0.0
            for (t in qt) {
                val f = tf[t] ?: continue
                // The 1 inside ln keeps idf positive. With n=10 and df=2, the value is
                // ln(1+8.5/2.5) ≈ 1.48.
                val idf = ln(1 + (n - (df[t] ?: 0) + 0.5) / ((df[t] ?: 0) + 0.5))
                // Term frequency saturates through K1, and chunks longer than the average token
                // length are penalised through B.
                score += idf * f * (K1 + 1) / (f + K1 * (1 - B + B * lengths[i] / avgLen))
            }
            i to score
        }.filter { it.second > 0 }.sortedByDescending { it.second }.take(k).map { it.first }
    }

    /**
     * Konteks untuk prompt: dokumen kecil → semua potongan;
     * dokumen besar → potongan teratas BM25 + tetangga, tersekat anggarannya.
     */
    fun context(query: String, budget: Int): String {
        val total = chunks.sumOf { it.text.length + it.label.length + 6 }
        val selected: List<Int> = if (total <= budget) chunks.indices.toList() else {
            val ranked = search(query, 12)
            val picked = LinkedHashSet<Int>()
            if (ranked.isEmpty()) {
                // Tanpa hasil BM25: ambil sampel yang tersebar secara merata agar cakupan ke seluruh dokumen, bukan hanya bagian pertama.
                val per = (budget / (chunks.map { it.text.length }.average().coerceAtLeast(1.0) + 20)).toInt().coerceAtLeast(1)
                val step = (chunks.size.toDouble() / per).coerceAtLeast(1.0)
                var p = 0.0; while (p < chunks.size) { picked.add(p.toInt()); p += step }
            } else for ((rank, idx) in ranked.withIndex()) {
                picked.add(idx)
                // Only the top three results pull in their adjacent chunks. The insertion order
                // makes higher-ranked chunks claim the budget first.
                if (rank < 3) { if (idx + 1 < chunks.size) picked.add(idx + 1); if (idx > 0) picked.add(idx - 1) }
            }
            var used = 0
            val chosen = ArrayList<Int>()
            for (idx in picked) {
                val c = chunks[idx]; val len = c.text.length + c.label.length + 6
                // A chunk that does not fit is skipped, and later smaller chunks can still be
                // used.
                if (used + len <= budget) { chosen += idx; used += len }
            }
            chosen.sorted()
        }
        val sb = StringBuilder()
        // Starting prev at -2 forces a label before the first chunk, and "[…]" is omitted while sb
        // is empty.
        var prevLabel = ""; var prev = -2
        for (idx in selected) {
            val c = chunks[idx]
            if (c.label != prevLabel || idx != prev + 1) {
                if (idx != prev + 1 && sb.isNotEmpty()) sb.append("\n[…]\n")
                sb.append("\n[").append(c.label).append("]\n"); prevLabel = c.label
            }
            sb.append(c.text).append('\n'); prev = idx
        }
        return sb.toString().trim()
    }

    /** Tajuk bagian unik yang masuk dalam konteks. */
    fun labelsOf(context: String): List<String> =
        Regex("^\\[([^\\]\\n]+)]$", RegexOption.MULTILINE).findAll(context).map { it.groupValues[1] }
            .filter { it != "…" }.distinct().toList()
}
