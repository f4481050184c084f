package com.calteto.arka.launcher.miniapps.docs

import java.util.Locale

/**
 * Ringkasan angka per kolom dari tabel yang sudah dibaca, dihitung oleh kode
 * (jumlah, total, rata-rata, terkecil, terbesar) dengan format angka Indonesia.
 */
object TableStats {

    /** Ringkasan berangka, atau kosong kalau tabelnya tak kuat menjadi bahan hitung. */
    fun summary(t: DocTable): String {
        // Needs a header plus at least two data rows, otherwise there is no summary.
        if (t.rows.size < 3) return ""
        val header = t.rows.first()
        val body = t.rows.drop(1)
        // Rows can be ragged: width comes from the longest row, and missing cells are skipped.
        val width = t.rows.maxOf { it.size }
        val lines = buildList {
            for (c in 0 until width) {
                val cells = body.mapNotNull { it.getOrNull(c)?.takeIf { s -> s.isNotBlank() } }
                val vals = cells.mapNotNull(::number)
                // Kolom dihitung kalau minimal 80% sel yang terisi berupa angka
                if (vals.size < 2 || vals.size < cells.size * 0.8) continue
                // Header yang berupa angka bukan nama kolom
                val name = header.getOrNull(c)?.takeIf { it.isNotBlank() && number(it) == null }
                    ?: "Kolom ${c + 1}"
                add("$name: ${vals.size} angka, total ${fmt(vals.sum())}, rata-rata " +
                    "${fmt(vals.average())}, terkecil ${fmt(vals.min())}, terbesar ${fmt(vals.max())}")
            }
        }
        if (lines.isEmpty()) return ""
        return "Ringkasan angka sheet ${t.name} (${body.size} baris data, dihitung kode):\n" +
            lines.joinToString("\n")
    }

    /** Angka longgar (awalan Rp, %, pemisah ribuan titik atau koma); null kalau bukan angka. */
    fun number(raw: String): Double? {
        val s = raw.trim().replace(Regex("(?i)^rp\\.?\\s*"), "").replace("%", "").replace(" ", "")
        if (!s.matches(Regex("^-?[\\d.,]+$"))) return null
        val n = when {
            // Dot grouping: "1.234.567,5" becomes 1234567.5; "1.234" reads as 1234, not 1.234.
            s.matches(Regex("^-?\\d{1,3}(\\.\\d{3})+(,\\d+)?$")) -> s.replace(".", "").replace(',', '.')
            // Comma grouping: "1,234.5" becomes 1234.5.
            s.matches(Regex("^-?\\d{1,3}(,\\d{3})+(\\.\\d+)?$")) -> s.replace(",", "")
            else -> s.replace(',', '.')
        }
        return n.toDoubleOrNull()
    }

    fun fmt(d: Double): String {
        // Whole values under 1e15 print without decimals.
        val s = if (d == kotlin.math.round(d) && kotlin.math.abs(d) < 1e15)
            String.format(Locale.ROOT, "%,d", d.toLong())
        else String.format(Locale.ROOT, "%,.2f", d)
        // Swaps separators through '#': "1,234.50" becomes "1.234,50".
        return s.replace(',', '#').replace('.', ',').replace('#', '.')
    }
}
