/*
 * Checks that MiniMarkdown splits a chat reply into typed blocks and turns inline marks into
 * styled spans. It compares whole block lists and the text covered by each span of the resulting
 * annotated string.
 */
package com.calteto.arka.launcher.miniapps

import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import com.calteto.arka.launcher.miniapps.MdBlock.Code
import com.calteto.arka.launcher.miniapps.MdBlock.Heading
import com.calteto.arka.launcher.miniapps.MdBlock.Item
import com.calteto.arka.launcher.miniapps.MdBlock.Para
import com.calteto.arka.launcher.miniapps.MdBlock.Quote
import com.calteto.arka.launcher.miniapps.MdBlock.Rule
import com.calteto.arka.launcher.miniapps.MdBlock.Table
import org.junit.Assert.assertEquals
import com.calteto.arka.launcher.ui.Mono
import org.junit.Test

class MiniMarkdownTest {
    @Test
    fun blocksOfAReply() {
        // The sample covers these cases: lines indented under "1." become that item's children,
        // and so does the indented fence. A "- " line indented further nests one more level. "* *
        // *" is a rule, and consecutive "> " lines join into one quote. A table row with only one
        // cell keeps its short list, and a fence that never closes still yields code up to the end
        // of input.
        val md = """
            ## Langkah **awal**
            Baris satu
            baris dua

            1. Pasang
               - pakai `pip`
                 - versi baru
               ```sh
               pip install x
               ```
            2. Jalankan
            * * *
            > kutipan
            > lanjut

            | Nama | Nilai |
            |:-----|------:|
            | a | 1 |
            | b |
            ```
            kode tanpa bahasa
        """.trimIndent()
        // A "-" bullet comes out as "•" while "1." stays as written, nested items keep level 0 and
        // show depth only through the child list, and heading text keeps its ** marks for inline
        // parsing later.
        assertEquals(
            listOf(
                Heading(2, "Langkah **awal**"),
                Para("Baris satu\nbaris dua"),
                Item("1.", "Pasang", 0, listOf(
                    Item("•", "pakai `pip`", 0, listOf(Item("•", "versi baru", 0))),
                    Code("sh", "pip install x"),
                )),
                Item("2.", "Jalankan", 0),
                Rule,
                Quote("kutipan\nlanjut"),
                Table(listOf("Nama", "Nilai"), listOf(listOf("a", "1"), listOf("b"))),
                Code("", "kode tanpa bahasa"),
            ),
            MiniMarkdown.blocks(md),
        )
        // A table right under a line of text is still a table.
        assertEquals(
            listOf(Para("Hasilnya:"), Table(listOf("a", "b"), listOf(listOf("1", "2")))),
            MiniMarkdown.blocks("Hasilnya:\n| a | b |\n|---|---|\n| 1 | 2 |"),
        )
    }

    @Test
    fun inlineMarksBecomeStylesAndLoneMarksStay() {
        // Only paired marks become styles: the spaced single stars in "2 * 3 * 4" and the
        // underscores inside snake_case_name stay literal, and the underscore inside backticks is
        // kept as text.
        val s = MiniMarkdown.inline("**tebal _miring_** dan *x* `a_b` snake_case_name 2 * 3 * 4")
        assertEquals("tebal miring dan x a_b snake_case_name 2 * 3 * 4", s.text)
        // Pairs each span's covered substring with its style; the outer bold span comes before the
        // inner italic one, and the code span is checked for the Mono font.
        val styled = s.spanStyles.map { s.text.substring(it.start, it.end) to it.item }
        assertEquals(listOf("tebal miring", "miring", "x", "a_b"), styled.map { it.first })
        assertEquals(FontWeight.Bold, styled[0].second.fontWeight)
        assertEquals(FontStyle.Italic, styled[1].second.fontStyle)
        assertEquals(Mono, styled[3].second.fontFamily)
    }
}
