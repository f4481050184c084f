package com.calteto.arka.launcher.miniapps.studio.bonsai

import java.io.InputStream
import org.json.JSONObject

/**
 * Tokenizer byte-level BPE milik Qwen, dari `vocab.json` (token → id) dan `merges.txt`
 * (satu pasangan "a b" per baris, prioritas tertinggi lebih dulu).
 *
 * Teks dipecah dengan pola pra-tokenizer Qwen; byte UTF-8 tiap potongan dipetakan ke karakter
 * yang terlihat (tabel byte→unicode GPT-2), lalu pasangan bertetangga digabung menurut
 * peringkat merge sampai tak ada lagi yang bisa digabung.
 */
class QwenTokenizer(vocab: InputStream, merges: InputStream) {

    private val ids: Map<String, Int> =
        JSONObject(vocab.bufferedReader().use { it.readText() }).let { o ->
            o.keys().asSequence().associateWith { o.getInt(it) }
        }

    // The "#version" header and blank lines are not merges; the rank is the line's order.
    private val ranks: Map<Pair<String, String>, Int> = merges.bufferedReader().useLines { lines ->
        lines.filterIndexed { i, l -> !(i == 0 && l.startsWith("#version")) }
            .map { it.trim().split(' ') }.filter { it.size == 2 }
            .mapIndexed { i, (a, b) -> (a to b) to i }.toMap()
    }

    private val cache = HashMap<String, List<String>>()

    /** Id token untuk [text], tanpa token khusus. */
    fun encode(text: String): IntArray =
        PRE_TOKENIZER.findAll(text).flatMap { m ->
            bpe(m.value.toByteArray().map { BYTE_CHARS[it.toInt() and 0xFF] }.joinToString(""))
        }.mapNotNull { ids[it] }.toList().toIntArray()

    /** Merges the lowest-ranked adjacent pair, everywhere it occurs, until no pair has a rank. */
    private fun bpe(word: String): List<String> = cache.getOrPut(word) {
        var parts = word.map { it.toString() }
        while (parts.size > 1) {
            val (a, b) = parts.zipWithNext().minBy { ranks[it] ?: Int.MAX_VALUE }
            if ((a to b) !in ranks) break
            val merged = ArrayList<String>(parts.size)
            var i = 0
            while (i < parts.size) {
                if (i + 1 < parts.size && parts[i] == a && parts[i + 1] == b) {
                    merged += a + b; i += 2
                } else {
                    merged += parts[i]; i++
                }
            }
            parts = merged
        }
        parts
    }

    internal companion object {
        /** Qwen2's pre-tokenizer: contractions, words, single digits, punctuation runs, whitespace. */
        val PRE_TOKENIZER = Regex(
            """(?i:'s|'t|'re|'ve|'m|'ll|'d)|[^\r\n\p{L}\p{N}]?\p{L}+|\p{N}| ?[^\s\p{L}\p{N}]+[\r\n]*|\s*[\r\n]+|\s+(?!\S)|\s+""",
        )

        /** Printable bytes stand for themselves; the rest take the code points from 256 upward. */
        val BYTE_CHARS = CharArray(256).also { t ->
            var n = 0
            for (b in 0 until 256) {
                t[b] = if (b in 33..126 || b in 161..172 || b in 174..255) b.toChar() else (256 + n++).toChar()
            }
        }
    }
}
