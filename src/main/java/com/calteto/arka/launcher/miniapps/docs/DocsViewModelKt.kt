@file:JvmName("DocsViewModelKt")

package com.calteto.arka.launcher.miniapps.docs

/**
 * 40L makes the product a Long: 40 × 1024 × 1024 = 41,943,040 bytes.
 */
private const val MAX_BYTES = 40L * 1024 * 1024
private const val MAX_DOCS = 15

private const val PART_CHARS = 7000
private const val CONTEXT_CHARS = 9000
private const val MAX_PARTS = 6

/** Quick actions for the open document: label to question. */
val DOC_PROMPTS: List<Pair<String, String>> = listOf(
    "Ringkas" to "",
    "Poin penting" to "Sebutkan 5 sampai 8 poin terpenting dari dokumen ini dalam daftar berpoin.",
    "Istilah" to "Sebutkan istilah atau nama penting di dokumen ini beserta artinya singkat, dalam daftar.",
    "Kuis" to "Buat 5 pertanyaan pilihan ganda (A–D) dari isi dokumen ini untuk menguji pemahaman, lalu kunci jawabannya di akhir.",
)
