/*
 * Exposes one model-callable tool that trims and lowercases the kind, accepts English and
 * Indonesian aliases, and passes the title and semicolon-separated data to the matching
 * ArkaWidgetTools builder, returning that builder's map. Any unrecognized kind becomes a
 * checklist.
 */
package com.calteto.arka

import com.google.ai.edge.litertlm.Tool
import com.google.ai.edge.litertlm.ToolParam
import com.google.ai.edge.litertlm.ToolSet

/** Tool that lets the model show a widget; kind names and their aliases map onto the widget builders. */
class ArkaWidgetTool(private val w: ArkaWidgetTools) : ToolSet {
    @Tool(description = "Tampilkan widget di layar kalau pengguna minta ditampilkan, dibandingkan, dibuatkan daftar, grafik, atau pilihan. kind: card, table, bar, line, pie, checklist, atau choices.")
    fun showWidget(
        @ToolParam(description = "card, table, bar, line, pie, checklist, atau choices") kind: String,
        @ToolParam(description = "Judul") title: String,
        @ToolParam(description = "Isi dipisah titik koma. card: Label: nilai; bar/line/pie: label=angka; table: Kolom1 | Kolom2; isi1 | isi2 (baris pertama judul kolom); checklist/choices: butir teks") data: String,
    ): Map<String, Any> = when (val k = kind.trim().lowercase()) {
        "card", "kartu" -> w.showCard(title, data)
        // Generic chart aliases fall back to a bar chart.
        "bar", "line", "pie", "chart", "grafik" -> w.showChart(title, if (k in setOf("bar", "line", "pie")) k else "bar", data, "")
        "choices", "pilihan" -> w.showChoices(title, data)
        "table", "tabel" -> {
            // Blank segments are dropped, so "A | B; 1 | 2;" yields ["A | B", "1 | 2"].
            val rows = data.split(';').map { it.trim() }.filter { it.isNotEmpty() }
            // Only a first row containing a pipe counts as headers; the rest are rejoined with ";
            // " (here "1 | 2"). Otherwise the untouched data is shown as a card.
            if (rows.firstOrNull()?.contains('|') == true) w.showTable(title, rows.first(), rows.drop(1).joinToString("; "))
            else w.showCard(title, data)
        }
        else -> w.showChecklist(title, data)
    }
}
