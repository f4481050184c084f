package com.calteto.arka.launcher.miniapps.research

/** Where a source stands in the run; [label] is what the source list shows. */
enum class SrcState(val label: String) {
    QUEUED("antre"),
    READING("membaca"),
    USEFUL("berguna"),
    IRRELEVANT("tidak relevan"),
    FAILED("gagal"),
}
