package com.calteto.arka.launcher.miniapps.docs

/**
 * Isi teks yang diekstrak dari satu dokumen/sheet, terbagi ke [sections]
 * dan [tables].
 */
data class DocContent(
    val name: String,
    val kind: String,
    val sections: List<DocSection>,
    val tables: List<DocTable> = emptyList(),
) {
    /** total karakter teks semua section */
    val chars: Int get() = sections.sumOf { it.text.length }
}
