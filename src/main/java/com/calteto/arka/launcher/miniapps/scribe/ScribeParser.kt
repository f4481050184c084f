package com.calteto.arka.launcher.miniapps.scribe

import com.calteto.arka.launcher.miniapps.reader.SummaryParser
import com.calteto.arka.launcher.miniapps.reader.plainText

/**
 * Urai jawaban ringkasan jadi [ScribeSummary]. Memakai ulang [SummaryParser]
 * yang sama dengan Reader untuk RINGKASAN, sisanya memisah JUDUL dan
 * TINDAKAN.
 */
object ScribeParser {

    /**
     * Matches a JUDUL line with optional asterisks and spaces around the label and value, in any
     * case. Group 1 is the title, so "**Judul:** Rapat" gives "Rapat".
     */
    private val TITLE = Regex("(?im)^\\s*\\**\\s*judul\\s*\\**\\s*:\\s*\\**\\s*(.+?)\\s*\\**\\s*$")
    /**
     * Matches a header line only. The colon is optional and nothing may follow it on that line.
     */
    private val ACTIONS =
        Regex("(?im)^\\s*\\**\\s*(tindakan|tindak lanjut|action items?)\\s*\\**\\s*:?\\s*\\**\\s*$")

    fun parse(raw: String): ScribeSummary {
        val title = TITLE.find(raw)?.groupValues?.get(1)?.let { plainText(it).trim('"', '.') }.orEmpty()

        // Potong bagian JUDUL dulu, sisanya baru dibagi ke RINGKASAN dan TINDAKAN.
        val body = raw.replace(TITLE, "")
        val aHit = ACTIONS.find(body)
        // Text before the actions header is summary and text after it is actions. With no header,
        // there are no actions.
        val summaryPart = if (aHit != null) body.substring(0, aHit.range.first) else body
        val actionsPart = if (aHit != null) body.substring(aHit.range.last + 1) else ""

        // Poin lewat parser Reader yang sama.
        val points = SummaryParser.parse(summaryPart).points
        val actions = if (actionsPart.isBlank()) emptyList()
        else SummaryParser.bullets(actionsPart).filterNot {
            // Drops the "(tidak ada)" placeholder that the summary prompt asks for when nothing is
            // due.
            it.startsWith("(tidak ada", ignoreCase = true) || it.equals("tidak ada", ignoreCase = true)
        }

        return ScribeSummary(title, points, actions)
    }

    /**
     * Transkrip mentah jadi teks bersih: markup dibuang lewat plain-text, label
     * "Transkrip:" di awal dilepas, dan jawaban kosong atau pendek yang memuat
     * "(hening)" menjadi string kosong.
     */
    fun clip(raw: String): String {
        val s = plainText(raw).trim().removePrefix("Transkrip:").trim()
        return when {
            s.isEmpty() -> ""
            // A short reply holding "(hening)" is the no-speech marker. Longer text is kept as
            // speech.
            s.contains("(hening)", ignoreCase = true) && s.length < 20 -> ""
            else -> s
        }
    }
}
