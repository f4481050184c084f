/*
 * Unit tests for the reader's text helpers. ArticleExtractor takes a title and paragraph text from
 * HTML, and TextChunker packs paragraphs into chunks and picks the parts relevant to a question.
 * SummaryParser splits a model reply into points and term pairs.
 */
package com.calteto.arka.launcher.miniapps.reader

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class ReaderTextTest {
    /**
     * This sentence is long enough to be kept as a block, while "Pendek." is dropped.
     */
    private val long = "Kalimat ini cukup panjang untuk disimpan sebagai blok."

    @Test
    fun articleExtractorTakesTheTitleAndTheArticlesBlocks() {
        val page = ArticleExtractor.extract(
            """<html><head><title>Judul Lain | Situs</title>
            <meta property="og:title" content="Candi Borobudur - Situs"></head><body>
            <header><p>$long (kepala)</p></header><!-- <p>$long (komentar)</p> -->
            <main><h2>Sejarah</h2><p>Pendek.</p><p>$long<br>Dibangun abad&nbsp;ke-9 &amp; dipugar.</p>
            <script>document.write("<p>$long (skrip)</p>")</script><P>$long<br>Dibangun abad&nbsp;ke-9 &amp; dipugar.</p></main>
            </body></html>""",
        )
        // og:title wins over <title>, with its " - Situs" suffix removed. Header, comment and
        // script content are skipped. The repeated paragraph, even with an uppercase <P>, appears
        // once, <br> becomes a space, and entities are decoded.
        assertEquals(Article("Candi Borobudur", "Sejarah\n\n$long Dibangun abad ke-9 & dipugar."), page)
        // With no blocks each line of the body's text is a paragraph (a short one is dropped), and the
        // first <h1> or <title> the title.
        assertEquals(
            Article("Catatan", "$long &bogus; — ©"),
            ArticleExtractor.extract("<title>Catatan</title><body>$long &bogus; &#x2014; &#169;<br/>baris</body>"),
        )
    }

    @Test
    fun textChunkerPacksParagraphsAndPicksTheRelevantOnes() {
        val sentence = "Ini satu kalimat yang berisi kira-kira enam puluh huruf saja. "
        val text = listOf("Awal.", sentence.repeat(30), "x".repeat(250), "Penutup.").joinToString("\n\n")
        val chunks = TextChunker.chunks(text, 200)
        assertTrue(chunks.all { it.length <= 200 })
        // The sentence is 62 characters, so 7 + 185 = 192 fits in 200, and a fourth sentence would
        // reach 254.
        assertEquals("Awal.\n\n" + sentence.repeat(3).trim(), chunks.first())
        // The 250-character run with no break is cut at 200. The last 50 characters share a chunk
        // with "Penutup." (50 + 2 + 8 = 60).
        assertEquals(listOf("x".repeat(200), "x".repeat(50) + "\n\nPenutup."), chunks.takeLast(2))
        // Apart from whitespace, the chunks hold exactly the original text.
        assertEquals(text.replace(Regex("\\s+"), ""), chunks.joinToString("").replace(Regex("\\s+"), ""))

        val doc = (1..20).joinToString("\n\n") { i -> if (i == 7) "Candi dibangun oleh Wangsa Syailendra." else "Paragraf biasa nomor $i. " + "isi ".repeat(60) }
        // A text shorter than the limit is returned whole.
        assertEquals("pendek", TextChunker.relevant("pendek", "apa?"))
        val excerpt = TextChunker.relevant(doc, "Siapa yang membangun candi?", 1500)
        assertTrue(excerpt.length <= 1500)
        // Within 1,500 characters, the excerpt keeps paragraph 7, which matches the question, and
        // leaves out paragraph 1.
        assertTrue("Wangsa Syailendra" in excerpt && "nomor 1." !in excerpt)
    }

    @Test
    fun summaryParserSplitsPointsAndTerms() {
        val summary = SummaryParser.parse(
            """
            Berikut ringkasannya
            **RINGKASAN:**
            - **Borobudur** dibangun abad ke-9.
            catatan tanpa poin
            2) Dipugar ${'$'}\times${'$'} dua kali.
            ## Istilah
            - Stupa: bangunan berbentuk lonceng
            * Mandala:x: pola suci
            - tanpa titik dua
            - (tidak ada)
            - A: 1
            - B: 2
            - C: 3
            - D: 4
            """.trimIndent(),
        )
        // The plain line before the heading is kept as a point, but the one inside the summary
        // section is not. Bold markers go, "2)" counts as a bullet, and the LaTeX times sign
        // becomes ×.
        assertEquals(listOf("Berikut ringkasannya", "Borobudur dibangun abad ke-9.", "Dipugar × dua kali."), summary.points)
        // "Mandala:x" keeps its inner colon as part of the term. Lines without a colon and "(tidak
        // ada)" are dropped, and only five terms are kept, so D is lost.
        assertEquals(listOf("Stupa" to "bangunan berbentuk lonceng", "Mandala:x" to "pola suci", "A" to "1", "B" to "2", "C" to "3"), summary.terms)
        // A line ending in a colon is skipped, and both dash and numbered bullets are read.
        assertEquals(listOf("satu", "dua"), SummaryParser.bullets("Catatan:\n- satu\n1. dua"))
        // Without markers, each non-blank line is trimmed and kept.
        assertEquals(listOf("satu", "dua"), SummaryParser.bullets(" satu \n\ndua"))
    }
}
