package com.calteto.arka.launcher.miniapps.reader

/** All prompts of the reader in one place. */
object ReaderPrompts {

    /** Prompt for the key points of one part of a long text. */
    fun part(text: String, index: Int, total: Int): String = """
    Ini bagian $index dari $total sebuah teks panjang. Tulis 4 poin terpenting dari bagian ini dalam bahasa Indonesia, satu poin per baris diawali "- ". Tulis poinnya saja.

    Bagian:
    $text
    """.trimIndent()

    /** Prompt for the final summary together with its key terms. */
    fun final(text: String, length: SummaryLength): String = """
    Ringkas teks berikut dalam bahasa Indonesia, apa pun bahasa aslinya.
    Tulis dengan format persis seperti ini:
    RINGKASAN:
    - poin
    ISTILAH:
    - istilah: arti singkat
    Jangan memakai LaTeX, markdown, atau tanda ${'$'}. Bagian RINGKASAN berisi ${length.points} poin singkat yang paling penting. Bagian ISTILAH berisi paling banyak 3 istilah atau nama penting dari teks beserta artinya; kalau tidak ada, tulis "- (tidak ada)".

    Teks:
    $text
    """.trimIndent()

    /**
     * Prompt for answering one question from an excerpt of the text. The model is told to answer
     * only from that excerpt and to say so when the answer is not there, which asks for a refusal
     * rather than a guess.
     */
    fun question(excerpt: String, question: String): String = """
    Jawab pertanyaan hanya berdasarkan teks berikut. Kalau jawabannya tidak ada di teks, katakan bahwa teks tidak membahasnya. Jawab singkat dalam bahasa Indonesia, tanpa LaTeX atau markdown.

    Teks:
    $excerpt

    Pertanyaan: $question
    """.trimIndent()
}
