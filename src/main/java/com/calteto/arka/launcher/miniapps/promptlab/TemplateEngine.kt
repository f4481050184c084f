package com.calteto.arka.launcher.miniapps.promptlab

/**
 * Mesin penyusun template.
 *
 * [sync] mendeteksi {{nama}} pada badan prompt sebagai parameter; opsi pilihan boleh
 * ditulis inline sebagai {{status:Baru|Bekas}}. [freshKey] memberi nama parameter baru
 * yang belum terpakai.
 *
 * Sintaks: {{namaParameter}}  atau  {{namaParameter:opsi1|opsi2|opsi3}} untuk daftar pilihan.
 */
object TemplateEngine {

    /** Hasil parsing satu kemunculan placeholder. */
    data class Placeholder(val key: String, val options: List<String>)

    // Cocok satu placeholder; grup 1 = nama, grup 2 = opsi bila ada.
    private val TOKEN = Regex("\\{\\{\\s*([^{}:|]+?)\\s*(?::([^{}]*))?\\}\\}")

    // Petunjuk tipe sederhana dari nama parameter (heuristik ringan, bukan kecerdasan buatan).
    private val LONG_HINT = Regex(
        "\\b(teks|isi|pesan|artikel|poin|catatan|konten|cerita|paragraf|draf|kalimat)\\b",
        RegexOption.IGNORE_CASE
    )
    private val NUMBER_HINT = Regex(
        "\\b(jumlah|banyak|angka|umur|usia|harga|berapa)\\b",
        RegexOption.IGNORE_CASE
    )

    /** Susun semua placeholder unik pada body, berurutan kemunculan pertama. */
    fun extract(body: String): List<Placeholder> {
        /**
         * LinkedHashMap keeps first-appearance order; replacing an existing key later keeps its
         * original position.
         */
        val out = LinkedHashMap<String, Placeholder>()
        TOKEN.findAll(body).forEach { m ->
            val key = m.groupValues[1].trim()
            // A whitespace-only name such as {{  }} matches TOKEN but trims to empty and is
            // skipped.
            if (key.isEmpty()) return@forEach
            // Group 2 is empty without a colon, giving no options; {{s:a| |b}} gives [a, b].
            val opts = m.groupValues[2].split('|').map { it.trim() }.filter { it.isNotEmpty() }
            val prev = out[key]
            // Bila muncul berkali-kali, kemunculan berikutnya hanya dipakai bila membawa opsi
            // inline sementara yang tersimpan belum punya opsi.
            if (prev == null || prev.options.isEmpty() && opts.isNotEmpty()) {
                out[key] = Placeholder(key, opts)
            }
        }
        return out.values.toList()
    }

    /** "fitur_baru" -> "Fitur baru". */
    fun prettyLabel(key: String): String =
        key.replace('_', ' ').trim().replaceFirstChar { it.uppercaseChar() }

    /** Tebak jenis input dari nama parameter. */
    fun guessType(key: String, options: List<String>): ParamType = when {
        // Inline options override any name hint.
        options.isNotEmpty() -> ParamType.CHOICE
        // Underscores become spaces so \b can split "jumlah_item"; an underscore counts as a word
        // character.
        NUMBER_HINT.containsMatchIn(key.replace('_', ' ')) -> ParamType.NUMBER
        // NUMBER is tested first, so "jumlah_poin" becomes NUMBER, not PARAGRAPH.
        LONG_HINT.containsMatchIn(key.replace('_', ' ')) -> ParamType.PARAGRAPH
        else -> ParamType.TEXT
    }

    /**
     * Sinkronkan daftar [ParamSpec] dengan placeholder pada [body].
     *
     * - Placeholder baru  -> dibuatkan ParamSpec dengan label & tipe tebakan.
     * - ParamSpec lama    -> label/tipe yang SUDAH dirapikan pengguna DIPERTAHANKAN.
     * - Placeholder hilang -> ParamSpec-nya dibuang (urutan mengikuti body).
     */
    fun sync(body: String, old: List<ParamSpec>): List<ParamSpec> =
        extract(body).map { ph ->
            val existing = old.find { it.key == ph.key }
            when {
                existing == null -> ParamSpec(
                    key = ph.key,
                    label = prettyLabel(ph.key),
                    type = guessType(ph.key, ph.options),
                    options = ph.options
                )
                // Opsi inline ditambahkan belakangan -> aktifkan sebagai pilihan.
                ph.options.isNotEmpty() && existing.options.isEmpty() ->
                    existing.copy(type = ParamType.CHOICE, options = ph.options)
                else -> existing
            }
        }

    /**
     * Hasilkan body akhir: ganti setiap {{key}} dengan nilai [values] (dirapikan);
     * placeholder tanpa nilai diganti string kosong.
     */
    fun render(body: String, values: Map<String, String>): String {
        // Inline options are dropped from the output; {{status:Baru|Bekas}} with status=Baru
        // renders "Baru".
        val r = TOKEN.replace(body) { m ->
            values[m.groupValues[1].trim()]?.trim().orEmpty()
        }
        // Removes whitespace left when a leading or trailing placeholder renders empty.
        return r.trim()
    }

    /** Parameter wajib yang nilainya kosong. */
    fun missing(params: List<ParamSpec>, values: Map<String, String>): List<ParamSpec> =
        params.filter { it.required && values[it.key].isNullOrBlank() }

    /** Nilai awal formulir: pilihan -> opsi pertama; lainnya kosong. */
    fun defaults(params: List<ParamSpec>): Map<String, String> =
        params.filter { it.type == ParamType.CHOICE && it.options.isNotEmpty() }
            .associate { it.key to it.options.first() }

    /** Nama parameter baru yang belum dipakai: "isian", lalu "isian_2", "isian_3", dst. */
    fun freshKey(body: String): String {
        // Only keys present in body count, not keys of existing params.
        val used = extract(body).map { it.key }.toSet()
        if ("isian" !in used) return "isian"
        // Takes the lowest free suffix: with isian and isian_3 used, this returns isian_2.
        var i = 2
        while ("isian_$i" in used) i++
        return "isian_$i"
    }
}
