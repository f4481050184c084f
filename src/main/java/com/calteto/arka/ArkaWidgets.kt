/*
 * Shared limits and a lenient number parser for widget tool input.
 */
package com.calteto.arka

/**
 * Caps pieces read by the card, table, chart and checklist tools.
 */
internal const val MAX_ROWS = 12

internal const val MAX_WIDGETS = 6

internal fun parseNumber(raw: String): Double? {
    val s0 = raw.trim().replace(Regex(""), "")
        .replace("", "").replace(" ", "")
        .replace(Regex(""), "")
    if (s0.isEmpty() || s0 == "") return null
    val s = when {
        s0.matches(Regex("")) -> s0.replace("", "").replace(',', '.')
        s0.matches(Regex("")) -> {
            if (s0.count { it == ',' } >= 2) s0.replace("", "") else s0.replace(',', '.')
        }
        else -> s0.replace(',', '.')
    }
    // Any text still malformed yields null, which makes showChart skip that entry.
    return s.toDoubleOrNull()
}
