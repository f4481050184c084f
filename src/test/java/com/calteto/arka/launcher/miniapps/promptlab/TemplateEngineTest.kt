/*
 * Unit tests for TemplateEngine. They cover extracting {{key}} and {{key:a|b}} placeholders and
 * guessing a field type from options and name. They also cover syncing a template's fields with
 * its text, rendering, defaults, missing required values, and picking an unused key.
 */
package com.calteto.arka.launcher.miniapps.promptlab

import com.calteto.arka.launcher.miniapps.promptlab.TemplateEngine.Placeholder
import org.junit.Assert.assertEquals
import org.junit.Test

class TemplateEngineTest {
    @Test
    fun placeholdersAreFoundOnceInOrderAndTheirTypeGuessedFromOptionsThenTheName() {
        // Keys are trimmed and kept once, in first-seen order. Options given on a later use attach
        // to the earlier key, a blank option is dropped, and an empty placeholder yields nothing.
        assertEquals(
            listOf(Placeholder("nama", emptyList()), Placeholder("status", listOf("Baru", "Bekas")), Placeholder("jumlah_poin", emptyList())),
            TemplateEngine.extract("{{ nama }} {{status}} {{nama}} {{status:Baru| |Bekas}} {{  }} {{jumlah_poin}}"),
        )
        // Any options make a CHOICE. Without options the name decides, so jumlah_poin is a NUMBER,
        // catatan_rapat a PARAGRAPH, and tujuan falls back to TEXT.
        assertEquals(
            listOf(ParamType.CHOICE, ParamType.NUMBER, ParamType.PARAGRAPH, ParamType.TEXT),
            listOf(
                TemplateEngine.guessType("teks", listOf("a")),
                TemplateEngine.guessType("jumlah_poin", emptyList()),
                TemplateEngine.guessType("catatan_rapat", emptyList()),
                TemplateEngine.guessType("tujuan", emptyList()),
            ),
        )
    }

    @Test
    fun syncKeepsTheUsersFieldsTakesLateOptionsAddsNewOnesAndDropsTheGone() {
        val old = listOf(
            ParamSpec("tamu", "Nama tamu", ParamType.PARAGRAPH),
            ParamSpec("nada", "Nada"),
            ParamSpec("hilang", "Hilang"),
        )
        // Fields follow the text's order. tamu keeps the user's label and type, and nada gains
        // CHOICE from its late options. hilang is dropped, and the new isi_pesan gets a label from
        // its key and a guessed type.
        assertEquals(
            listOf(
                ParamSpec("isi_pesan", "Isi pesan", ParamType.PARAGRAPH),
                ParamSpec("tamu", "Nama tamu", ParamType.PARAGRAPH),
                ParamSpec("nada", "Nada", ParamType.CHOICE, listOf("ramah", "tegas")),
            ),
            TemplateEngine.sync("{{isi_pesan}} untuk {{tamu}} dengan nada {{nada:ramah|tegas}}", old),
        )
    }

    @Test
    fun renderFillsTrimsAndEmptiesWhatIsMissingWhichTheFormReportsWithItsDefaultsAndFreshKeys() {
        // An unknown key renders empty, values are trimmed, and the whole result is trimmed, so
        // the leading {{sapa}} leaves no space.
        assertEquals("Halo Budi, kondisi Baru.", TemplateEngine.render("  {{sapa}} Halo {{nama}}, kondisi {{status:Baru|Bekas}}.", mapOf("nama" to " Budi ", "status" to "Baru")))
        // The last field, isi, is made optional so missing can be shown to skip it.
        val params = TemplateEngine.sync("{{nama}} {{status:Baru|Bekas}} {{isi}}", emptyList()).let { it.dropLast(1) + it.last().copy(required = false) }
        // Only the choice field has a default, which is its first option.
        assertEquals(mapOf("status" to "Baru"), TemplateEngine.defaults(params))
        // A blank value counts as missing, while the optional isi is not reported.
        assertEquals(listOf("nama"), TemplateEngine.missing(params, mapOf("nama" to "  ", "status" to "Baru")).map { it.key })
        // freshKey takes "isian" when unused, and otherwise the lowest numbered suffix not in the
        // text: isian_2, since isian_3 is taken.
        assertEquals(listOf("isian", "isian_2"), listOf(TemplateEngine.freshKey("{{nama}}"), TemplateEngine.freshKey("{{isian}} {{isian_3}}")))
    }
}
