package com.calteto.arka.launcher.miniapps.translator

import com.calteto.arka.launcher.miniapps.reader.plainText

/**
 * Parse balasan model menjadi terjemahan/transkrip, dan bersihkan label/markdown jadi teks
 * polos siap-TTS.
 */
object TranslatorParser {

    // Robust ke markdown: "**ASLI:**" / "**ASLI**:" / "asli :" — tanda ** boleh antara kata-kunci,
    // titik dua, dan nilai, plus boleh di sisi terbuka (mis. "**ASLI:** **teks**").
    private val ORIGINAL = Regex("""(?is)\**\s*asli\s*\**\s*:\s*\**(.*?)(?=\n\s*\**\s*terjemahan\s*\**\s*:|$)""")
    /**
     * This match runs greedily to the end of input, so everything after the first TERJEMAHAN label
     * is the translation.
     */
    private val TRANSLATED = Regex("""(?is)\**\s*terjemahan\s*\**\s*:\s*\**(.*)$""")

    private fun clean(s: String) =
        plainText(s).trim().trim('"', '“', '”', '\'').trim()

    /** Balasan model → [Translation] (transkrip asli + terjemahan) untuk memutar suara. */
    fun audio(raw: String): Translation {
        val trans = TRANSLATED.find(raw)?.groupValues?.get(1)?.let(::clean).orEmpty()
        val orig = ORIGINAL.find(raw)?.groupValues?.get(1)?.let(::clean).orEmpty()
        return if (trans.isNotEmpty()) {
            Translation(
                orig,
                trans,
            )
        } else {
            // With no TERJEMAHAN label, a found ASLI gives an empty translation. Otherwise the
            // whole reply, e.g. "Hello", becomes the translation with an empty transcript.
            Translation(orig, clean(if (orig.isNotEmpty()) "" else raw))
        }
    }

    /** Balasan model untuk teks → hanya teks terjemahannya. */
    fun text(raw: String): String = clean(
        raw.replace(Regex("""(?i)^\s*\**\s*terjemahan\s*\**\s*:\s*"""), ""),
    )
}
