package com.calteto.arka.launcher.miniapps.translator

/** Builder prompt terjemah. */
object TranslatorPrompts {

    /** Prompt terjemah dari audio: minta transkrip asli dan terjemahannya. */
    fun fromAudio(from: String, to: String): String = """
    Dengarkan ucapan dalam audio ini (bahasa $from). Tulis dengan format persis:
    ASLI: <transkrip ucapan dalam bahasa aslinya>
    TERJEMAHAN: <terjemahan ke bahasa $to>
    Terjemahkan dengan wajar seperti penerjemah manusia. Jangan menambah penjelasan.
    """.trimIndent()

    /** Prompt terjemah untuk teks yang diketik. */
    fun fromText(text: String, from: String, to: String): String = """
    Terjemahkan teks berikut dari bahasa $from ke bahasa $to dengan wajar seperti penerjemah manusia. Tulis terjemahannya saja, tanpa penjelasan.

    Teks:
    $text
    """.trimIndent()
}
