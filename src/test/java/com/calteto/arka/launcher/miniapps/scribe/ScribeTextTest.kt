/*
 * Unit tests for Scribe's pure helpers. ScribeParser.parse turns model output into a title, points
 * and actions, and ScribeParser.clip cleans one transcribed clip. ScribeAudio.toMono16k converts
 * 16-bit PCM to mono 16 kHz bytes, which samples decodes back for the checks.
 */
package com.calteto.arka.launcher.miniapps.scribe

import org.junit.Assert.assertEquals
import org.junit.Test

class ScribeTextTest {
    @Test
    fun scribeParserSplitsTitlePointsAndActions() {
        // Bold markers, quotes and the trailing period are removed from the title, bold markers
        // are removed from the points, and a parenthesised action line is dropped.
        val summary = ScribeParser.parse(
            """
            **Judul:** "Rapat anggaran."
            RINGKASAN:
            - Anggaran naik **10%**.
            - Vendor baru dipilih.
            **Tindakan:**
            - Budi kirim laporan Jumat
            - (tidak ada tenggat lain)
            """.trimIndent(),
        )
        assertEquals(
            ScribeSummary("Rapat anggaran", listOf("Anggaran naik 10%.", "Vendor baru dipilih."), listOf("Budi kirim laporan Jumat")),
            summary,
        )
        // With no actions header all is summary; a lone "(tidak ada)" is no action.
        assertEquals(ScribeSummary("", listOf("Satu poin."), emptyList()), ScribeParser.parse("- Satu poin."))
        assertEquals(emptyList<String>(), ScribeParser.parse("RINGKASAN:\n- A\nTINDAKAN:\n- (tidak ada)").actions)
    }

    @Test
    fun scribeParserCleansAClipAndDropsSilence() {
        assertEquals("Halo semua, rapat dimulai.", ScribeParser.clip("Transkrip: **Halo semua**, rapat dimulai."))
        // A clip that is only a silence marker becomes empty, while the same marker inside a
        // sentence is kept, as shown below.
        assertEquals("", ScribeParser.clip(" (Hening) "))
        assertEquals("", ScribeParser.clip("  "))
        val speech = "Ada jeda (hening) lalu pembicara melanjutkan."
        assertEquals(speech, ScribeParser.clip(speech))
    }

    @Test
    fun toMono16kAveragesChannelsAndResamplesLinearly() {
        // Stereo at 32 kHz: four frames of (1000, 3000) become two mono samples of 2000.
        assertEquals(listOf(2000, 2000), samples(ScribeAudio.toMono16k(ShortArray(8) { if (it % 2 == 0) 1000 else 3000 }, 2, 32_000)))
        // 8 kHz doubles, with linear midpoints; the last frame holds at the end.
        assertEquals(listOf(0, 50, 100, 150, 200, 200), samples(ScribeAudio.toMono16k(shortArrayOf(0, 100, 200), 1, 8_000)))
        // At 16 kHz mono the samples pass through unchanged.
        assertEquals(listOf(-20000, 20000), samples(ScribeAudio.toMono16k(shortArrayOf(-20000, 20000), 1, 16_000)))
        // One second of input at 44.1 kHz yields exactly one second of output bytes.
        assertEquals(ScribeAudio.BYTES_PER_SECOND, ScribeAudio.toMono16k(ShortArray(44_100), 1, 44_100).size)
    }

    /**
     * Decodes little-endian 16-bit samples: the high byte is shifted up and the low byte masked so
     * it is not sign-extended; bytes D0 07 give 2000.
     */
    private fun samples(pcm: ByteArray) = (pcm.indices step 2).map { ((pcm[it + 1].toInt() shl 8) or (pcm[it].toInt() and 0xFF)).toShort().toInt() }
}
