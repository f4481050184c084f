package com.calteto.arka.launcher.miniapps.scribe

/**
 * Prompt Suara, keluaran ringkasan selalu berbahasa Indonesia.
 */
object ScribePrompts {

    /**
     * Transkripsi kata demi kata dalam bahasa aslinya.
     */
    const val TRANSCRIBE =
        "Transkripsikan ucapan dalam audio ini kata demi kata, dalam bahasa " +
            "aslinya. Tulis transkripnya saja tanpa keterangan apa pun. Kalau " +
            "tidak ada ucapan, tulis: (hening)"

    /** Transkrip lengkap rekaman ini jadi catatan yang bisa dibaca sekilas. */
    fun summary(transcript: String): String =
        """
    Berikut transkrip sebuah rekaman suara. Tulis dalam bahasa Indonesia dengan format persis:
    JUDUL: <judul singkat rekaman>
    RINGKASAN:
    - poin
    TINDAKAN:
    - hal yang perlu dikerjakan
    RINGKASAN berisi 3 sampai 5 poin. TINDAKAN berisi tugas, janji, atau tenggat yang disebut di rekaman; kalau tidak ada, tulis "- (tidak ada)". Tanpa LaTeX atau markdown.

    Transkrip:
    $transcript
    """.trimIndent()
}
