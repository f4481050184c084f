package com.calteto.arka.launcher.miniapps.reader

/**
 * Each length pairs a display label with a point count: 3, 5 or 7.
 */
enum class SummaryLength(val label: String, val points: Int) {
    SHORT("Singkat", 3),
    MEDIUM("Sedang", 5),
    LONG("Detail", 7)
}
