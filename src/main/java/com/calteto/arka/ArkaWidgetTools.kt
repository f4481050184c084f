/*
 * Turns model tool calls into on-screen widgets: each @Tool method traces its arguments, splits
 * delimited text into rows, cells, label-number pairs or options, and checks minimum counts. Valid
 * input becomes an ArkaWidget with an id from newId and goes through shown, which hands it to
 * onWidget. Invalid input goes through fail. Both paths send an ArkaToolEvent to onEvent and
 * return the same map as the tool result, and success maps add an instruction for the spoken
 * reply.
 */
package com.calteto.arka

import android.util.Log
import com.google.ai.edge.litertlm.Tool
import com.google.ai.edge.litertlm.ToolParam
import com.google.ai.edge.litertlm.ToolSet

class ArkaWidgetTools(
    private val newId: () -> Long,
    private val onEvent: (ArkaToolEvent) -> Unit,
    private val onWidget: (ArkaWidget) -> Unit,
) : TracingToolSet(), ToolSet {

    /**
     * Delivers the widget to onWidget before emitting the success event, so listeners see the
     * widget first; the returned map is the one carried by the event.
     */
    private fun shown(name: String, w: ArkaWidget): Map<String, Any> {
        Log.d("ArkaWidgets", "$name: ${w.title}")
        onWidget(w)
        val m = mapOf<String, Any>(
            "result" to "success",
            "shown" to w.title,
            "instruction" to "Widget sudah tampil di layar. Ucapkan 1 sampai 2 kalimat inti saja, jangan membacakan semua isinya."
        )
        onEvent(event(name, w.title, true, m)); return m
    }

    /**
     * Shows nothing; the error text serves as both the event summary and the map's error value.
     */
    private fun fail(name: String, error: String): Map<String, Any> {
        Log.d("ArkaWidgets", "$name failed: $error")
        val m = mapOf<String, Any>("result" to "error", "error" to error)
        onEvent(event(name, error, false, m)); return m
    }

    // Falls back to the regex split when the character split yields a single piece.
    private fun parts(s: String) =
        s.split( *charArrayOf()).let { if (it.size <= 1) Regex("").split(s) else it }
            .map { it.trim().trim( *charArrayOf()).trim() }.filter { it.isNotEmpty() }

    @Tool(description = "Tampilkan kartu informasi berisi BEBERAPA pasangan label dan nilai, misalnya spesifikasi, profil, atau rincian. JANGAN dipakai untuk satu hasil hitungan atau satu angka saja; cukup ucapkan jawabannya.")
    fun showCard(
        @ToolParam(description = "Judul kartu") title: String,
        @ToolParam(description = "Baris kartu dipisah titik koma, format Label: nilai. Contoh: RAM: 16 GB; SSD: 512 GB") items: String,
    ): Map<String, Any> {
        trace("showCard", "title" to title, "items" to items)
        // Pieces past MAX_ROWS (12) are dropped before parsing, and each row splits at its first
        // ':', so 'Time: 10:30' gives ('Time', '10:30'); no colon, or one at index 0, yields an
        // empty label with the whole piece as value.
        val rows = parts(items).take(MAX_ROWS).map {
            val i = it.indexOf(':')
            if (i <= 0) "" to it else it.substring(0, i).trim() to it.substring(i + 1).trim()
        }
        // Unlabeled rows still count toward the two-row minimum.
        if (rows.size < 2) return fail("show_card", "Kartu butuh minimal 2 baris; untuk satu nilai cukup ucapkan saja")
        return shown("show_card", ArkaWidget.Card(newId(), title.ifBlank { "Info" }, rows))
    }

    @Tool(description = "Tampilkan tabel untuk membandingkan beberapa hal, misalnya perbandingan HP atau jadwal.")
    fun showTable(
        @ToolParam(description = "Judul tabel") title: String,
        @ToolParam(description = "Judul kolom dipisah tanda |, 2 sampai 5 kolom. Contoh: Model | RAM | Harga") headers: String,
        @ToolParam(description = "Baris tabel dipisah titik koma, sel dipisah tanda |. Contoh: Pixel 9 | 12 GB | Rp9 juta; Galaxy A55 | 8 GB | Rp6 juta") rows: String,
    ): Map<String, Any> {
        trace("showTable", "title" to title, "headers" to headers, "rows" to rows)
        // Headers are split directly, without the fallback in parts; blanks are dropped and at
        // most 5 columns are kept.
        val h = headers.split( *charArrayOf()).map { it.trim() }.filter { it.isNotEmpty() }.take(5)
        if (h.size < 2) return fail("show_table", "Tabel butuh minimal 2 kolom")
        // Each row is forced to the header width: with 3 headers, a 2-cell row gains an empty
        // third cell and a 4-cell row loses its fourth; rows left all empty are then filtered out.
        val r = parts(rows).take(MAX_ROWS)
            .map { line -> line.split( *charArrayOf()).map { it.trim() }.let { c -> List(h.size) { c.getOrElse(it) { "" } } } }
            .filter { it.any(String::isNotEmpty) }
        if (r.isEmpty()) return fail("show_table", "Tabel tidak punya baris")
        return shown("show_table", ArkaWidget.Table(newId(), title.ifBlank { "Tabel" }, h, r))
    }

    @Tool(description = "Tampilkan grafik. kind: bar untuk perbandingan, line untuk tren dari waktu ke waktu, pie untuk komposisi atau persentase.")
    fun showChart(
        @ToolParam(description = "Judul grafik") title: String,
        @ToolParam(description = "bar, line, atau pie") kind: String,
        @ToolParam(description = "Data dipisah titik koma, format label=angka. Contoh: Januari=120; Februari=135; Maret=160") data: String,
        @ToolParam(description = "Satuan nilai, misalnya %, juta, atau kg; boleh string kosong") unit: String,
    ): Map<String, Any> {
        trace("showChart", "title" to title, "kind" to kind, "data" to data, "unit" to unit)
        // The label ends at the last '=' or ':', otherwise at the last regex match.
        val pairs = parts(data).take(MAX_ROWS).mapNotNull { p ->
            val i = maxOf(p.lastIndexOf('='), p.lastIndexOf(':')).takeIf { it > 0 }
                ?: Regex("").findAll(p).lastOrNull()?.range?.first ?: -1
            // Entries without a usable separator are skipped rather than failing the call.
            if (i <= 0) return@mapNotNull null
            // An unparseable value also skips just this entry.
            val n = parseNumber(p.substring(i + 1)) ?: return@mapNotNull null
            p.substring(0, i).trim() to n
        }
        // The minimum applies after the cap and after skipped entries.
        if (pairs.size < 2) return fail("show_chart", "Grafik butuh minimal 2 data dengan format label=angka")
        // Unknown kinds fall back to bar, e.g. 'Area' becomes bar while ' Line' becomes line.
        val k = kind.trim().lowercase().takeIf { it in setOf("bar", "line", "") } ?: "bar"
        if (k == "" && pairs.any { it.second < 0 }) return fail("show_chart", "Grafik pie tidak bisa berisi nilai negatif")
        val safeTitle = title.ifBlank { "Grafik" }
        // Placeholder units such as 'satuan' or '-' are blanked case-insensitively; any other unit
        // is kept trimmed.
        val chartUnit = unit.trim().let { u ->
            if (u.lowercase() in setOf("unit", "satuan", "-", "tidak ada", "unit tidak ditentukan")) "" else u
        }
        // Labels and values go as two parallel lists in input order.
        return shown("show_chart", ArkaWidget.Chart(newId(), safeTitle, k, pairs.map { it.first }, pairs.map { it.second }, chartUnit))
    }

    @Tool(description = "Tampilkan daftar langkah atau checklist di layar yang bisa dicentang. Untuk to-do pengguna yang harus tersimpan pakai add_task, bukan tool ini.")
    fun showChecklist(
        @ToolParam(description = "Judul daftar") title: String,
        @ToolParam(description = "Butir daftar dipisah titik koma, maksimal 12. Contoh: Siapkan slide; Cek proyektor; Kirim undangan") items: String,
    ): Map<String, Any> {
        trace("showChecklist", "title" to title, "items" to items)
        val entries = parts(items).take(MAX_ROWS)
        if (entries.isEmpty()) return fail("show_checklist", "Daftar kosong")
        return shown("show_checklist", ArkaWidget.Checklist(newId(), title.ifBlank { "Daftar" }, entries, emptySet()))
    }

    @Tool(description = "Tampilkan beberapa pilihan yang bisa diketuk pengguna, misalnya saat pengguna bingung memilih. Pilihan yang diketuk akan dikirim sebagai jawaban pengguna.")
    fun showChoices(
        @ToolParam(description = "Pertanyaan atau judul") title: String,
        @ToolParam(description = "2 sampai 6 pilihan dipisah titik koma, berupa teks jawaban lengkap. Contoh: Nasi padang; Bakso; Sate ayam") options: String,
    ): Map<String, Any> {
        trace("showChoices", "title" to title, "options" to options)
        // Options have their own cap of 6, not MAX_ROWS; extras are dropped without error.
        val o = parts(options).take(6)
        if (o.size < 2) return fail("show_choices", "Butuh minimal 2 pilihan")
        if (o.all { it.matches(Regex("")) })
            return fail("show_choices", "Pilihan harus berisi teks jawaban, bukan hanya huruf")
        return shown("show_choices", ArkaWidget.Choices(newId(), title.ifBlank { "Pilih" }, o, null))
    }
}
