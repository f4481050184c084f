/*
 * Turns a free-text note into a Draft agenda entry, using a language model's labelled reply when
 * there is one and offline rules otherwise, and builds the prompts for both steps. draft reads the
 * JUDUL, JENIS and LOKASI fields through field, falls back to WhenParser.strip and guessKind for
 * missing ones, and takes date, time, repeat and duration from the parsed When.
 */
package com.calteto.arka.launcher.miniapps.agenda

/** Prompt phrasing and offline heuristics for turning a note into an agenda entry. */
object AgendaAi {

    fun prompt(note: String): String = """
    Ubah catatan berikut menjadi satu entri agenda. Jawab dengan format persis, tanpa penjelasan:
    JUDUL: <judul singkat memakai kata-kata dari catatan, tanpa hari, tanggal, atau jam>
    JENIS: acara | pengingat | tugas
    LOKASI: <tempat, atau ->
    Pilih "acara" untuk pertemuan atau kegiatan, "pengingat" untuk hal yang harus diingatkan pada waktunya (bayar, minum obat, menelepon), "tugas" untuk pekerjaan yang perlu diselesaikan.

    Catatan: $note
    """.trimIndent()

    /** A field from the model, or null when the model wrote a "none"/placeholder value. */
    private fun field(raw: String, name: String): String? {
        // Finds the first line of the form NAME: value, ignoring case, spaces and markdown
        // asterisks, so '**JUDUL:** Rapat**' yields 'Rapat'.
        val v = Regex("(?im)^\\s*\\**\\s*$name\\s*\\**\\s*:\\s*\\**\\s*(.+?)\\s*\\**\\s*$")
            .find(raw)?.groupValues?.get(1)?.trim() ?: return null
        return if (v.isEmpty() || EMPTY.matches(v)) null else v
    }

    /**
     * Counts as empty: a run of only dashes, arrows, dots or spaces, an echoed <...> placeholder,
     * or a word for none, with an optional final dot.
     */
    private val EMPTY = Regex(
        "^[\\s\\-–—>→.]*$|^<.*>$|^(tidak ada|tidak disebutkan|kosong|none|n/?a)\\.?$",
        RegexOption.IGNORE_CASE
    )

    private val REMIND_WORDS = Regex(
        "\\b(bayar|minum|obat|telepon|telpon|ingatkan|ingetin|jangan\\s+lupa|transfer|kirim|setor)\\b",
        RegexOption.IGNORE_CASE
    )
    private val TASK_WORDS = Regex(
        "\\b(beli|kerjakan|selesaikan|tugas|cuci|beresin|bersihkan|siapkan|buat|tulis)\\b",
        RegexOption.IGNORE_CASE
    )

    /** Offline heuristic: reminder words with a time or repeat → reminder; no time and no repeat, or task words without a time → task; otherwise event. */
    fun guessKind(note: String, w: When): EntryKind = when {
        // Reminder words alone are not enough, so 'bayar listrik' with no time and no repeat falls
        // through to TASK on the next case.
        REMIND_WORDS.containsMatchIn(note) && (w.time != null || w.repeat != Repeat.NONE) -> EntryKind.REMINDER
        w.time == null && w.repeat == Repeat.NONE -> EntryKind.TASK
        // Reached with no time only when a repeat is set, since the case above already caught the
        // no-time, no-repeat notes.
        TASK_WORDS.containsMatchIn(note) && w.time == null -> EntryKind.TASK
        else -> EntryKind.EVENT
    }

    fun draft(note: String, raw: String?, w: When, today: java.time.LocalDate): Draft {
        // With no reply or no usable JUDUL, the title is the note after WhenParser.strip, or the
        // trimmed note if that comes back blank.
        val clean = raw?.let { field(it, "JUDUL") }?.trim('"', '\'', '.')
            ?.replaceFirstChar { it.uppercaseChar() }
            ?: WhenParser.strip(note).ifBlank { note.trim() }
        // Only an exact match of one of the three prompt words is trusted; anything else, or no
        // reply, uses guessKind.
        val kind = when (raw?.let { field(it, "JENIS") }?.lowercase()?.trim()) {
            "acara" -> EntryKind.EVENT
            "pengingat" -> EntryKind.REMINDER
            "tugas" -> EntryKind.TASK
            else -> guessKind(note, w)
        }
        // A repeating task becomes a reminder.
        val k = if (kind == EntryKind.TASK && w.repeat != Repeat.NONE) EntryKind.REMINDER else kind
        // Tasks may go undated; everything else defaults to today.
        val date = w.date ?: if (k == EntryKind.TASK) null else today
        // Without a parsed duration, reminders get 15 minutes and every other kind gets 60.
        return Draft(
            source = note,
            title = clean,
            kind = k,
            date = date,
            time = w.time,
            repeat = w.repeat,
            durationMin = w.durationMin ?: if (k == EntryKind.REMINDER) 15 else 60,
            location = raw?.let { field(it, "LOKASI") }.orEmpty()
        )
    }

    /**
     * Empty lists are written as 'tidak ada', so each line always names something.
     */
    fun briefingPrompt(dayLabel: String, events: List<String>, tasks: List<String>): String = """
    Kamu ARKA, asisten pribadi. Buat ringkasan agenda $dayLabel untuk pengguna dalam 2 sampai 3 kalimat yang hangat dan singkat, bahasa Indonesia, tanpa markdown, tanpa daftar. Sebut hanya hal yang ada di daftar berikut; jangan menambah kegiatan, jangan menjanjikan bantuan.
    Acara: ${if (events.isEmpty()) "tidak ada" else events.joinToString("; ")}
    Tugas: ${if (tasks.isEmpty()) "tidak ada" else tasks.joinToString("; ")}
    """.trimIndent()
}
