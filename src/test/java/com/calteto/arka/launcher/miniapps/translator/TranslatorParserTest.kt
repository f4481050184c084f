/*
 * Checks how TranslatorParser reads model replies: `audio` splits an ASLI/TERJEMAHAN reply into
 * original and translation, and `text` strips labels, bold markers and quotes.
 */
package com.calteto.arka.launcher.miniapps.translator

import org.junit.Assert.assertEquals
import org.junit.Test

class TranslatorParserTest {
    @Test
    fun anAudioReplySplitsIntoOriginalAndTranslation() {
        // Bold markers and straight quotes are removed, and the TERJEMAHAN label is found whether
        // its colon comes after the closing ** or not.
        assertEquals(
            Translation("Di mana stasiun?", "Where is the station?"),
            TranslatorParser.audio("**ASLI:** **Di mana stasiun?**\n**TERJEMAHAN**: \"Where is the station?\""),
        )
        // Unlabelled, the whole reply is the translation; an original alone leaves nothing translated.
        assertEquals(Translation("", "Hello"), TranslatorParser.audio("Hello"))
        assertEquals(Translation("Halo", ""), TranslatorParser.audio("asli : Halo"))
    }

    @Test
    fun aTextReplyLosesItsLabelAndQuotes() {
        assertEquals("Good morning", TranslatorParser.text("Terjemahan: “Good morning”"))
        // With no label, only the bold markers go.
        assertEquals("Selamat pagi", TranslatorParser.text("**Selamat pagi**"))
    }
}
