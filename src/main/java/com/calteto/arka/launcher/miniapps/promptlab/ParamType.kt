/*
 * Each parameter kind carries a fixed label string alongside its name.
 */
package com.calteto.arka.launcher.miniapps.promptlab

/** 4 jenis parameter. */
enum class ParamType(val label: String) {
    TEXT("Teks"),
    PARAGRAPH("Paragraf"),
    CHOICE("Pilihan"),
    NUMBER("Angka"),
}
