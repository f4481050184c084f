/*
 * Turns short Indonesian phrases into launcher actions, ranks labels against a search query, sorts
 * clipboard text into kinds, and counts schedule and task hints in a note. parse runs every
 * command pattern on the same whitespace-normalized sentence and keeps every hit, so one sentence
 * can give several suggestions; "buka wifi" yields both a Wi-Fi Setting and OpenApp("wifi"). The
 * private regex fields are shared by these functions, but no call keeps state, so they can be used
 * in any order.
 */
package com.calteto.arka.launcher

object Commands {

    /** Aksi eksplisit yang dikenali dari kalimat. */
    sealed interface Cmd {
        data class Call(val who: String) : Cmd
        data class Message(val who: String) : Cmd
        data class Timer(val seconds: Int, val label: String) : Cmd
        data class Alarm(val hour: Int, val minute: Int) : Cmd
        data class Setting(val item: SettingItem) : Cmd
        data class OpenApp(val name: String) : Cmd
    }

    /**
     * label is display text, action is an Android settings intent action string, and words are
     * lowercase keywords; parse tests entries in declaration order and takes the first hit, so an
     * earlier entry wins if keywords ever overlap.
     */
    enum class SettingItem(val label: String, val action: String, val words: List<String>) {
        WIFI("Wi-Fi", "android.settings.panel.action.WIFI", listOf("wifi", "wi-fi", "wi fi")),
        INTERNET("Internet & data seluler", "android.settings.panel.action.INTERNET_CONNECTIVITY",
            listOf("internet", "data seluler", "data", "kuota", "mode pesawat")),
        BLUETOOTH("Bluetooth", "android.settings.BLUETOOTH_SETTINGS", listOf("bluetooth", "bt")),
        LOCATION("Lokasi", "android.settings.LOCATION_SOURCE_SETTINGS", listOf("lokasi", "gps")),
        DISPLAY("Layar & kecerahan", "android.settings.DISPLAY_SETTINGS",
            listOf("kecerahan", "layar", "brightness", "tema gelap", "mode gelap")),
        SOUND("Suara & volume", "android.settings.panel.action.VOLUME",
            listOf("volume", "suara", "nada dering", "getar")),
        BATTERY("Baterai", "android.intent.action.POWER_USAGE_SUMMARY", listOf("baterai", "battery", "hemat daya")),
        HOTSPOT("Hotspot", "android.settings.TETHER_SETTINGS", listOf("hotspot", "tethering")),
        NOTIF("Notifikasi", "android.settings.NOTIFICATION_SETTINGS", listOf("notifikasi")),
        STORAGE("Penyimpanan", "android.settings.INTERNAL_STORAGE_SETTINGS", listOf("penyimpanan", "memori", "storage")),
        APPS("Aplikasi", "android.settings.APPLICATION_SETTINGS", listOf("aplikasi", "apps")),
        DATE("Tanggal & waktu", "android.settings.DATE_SETTINGS", listOf("tanggal", "waktu", "jam sistem")),
    }

    /** Hasil deteksi jadwal dan tugas dari sebuah catatan mentah. */
    data class Detected(val schedules: Int, val tasks: Int)

    private val CALL = Regex("^(?:telepon|telpon|telfon|tlp|hubungi|call|panggil)\\s+(.+)$", RegexOption.IGNORE_CASE)
    private val MSG = Regex("^(?:sms|pesan|kirim pesan(?: ke)?|chat|wa)\\s+(.+)$", RegexOption.IGNORE_CASE)
    /**
     * Group 2 is the optional unit and group 3 the optional label after an optional "untuk".
     */
    private val TIMER = Regex(
        "^(?:timer|hitung mundur|pasang timer)\\s+(\\d+)\\s*(detik|menit|jam|dtk|mnt|m|s|h)?(?:\\s+(?:untuk\\s+)?(.*))?$",
        RegexOption.IGNORE_CASE)
    private val ALARM = Regex(
        "^(?:alarm|bangunkan(?: aku| saya)?|pasang alarm)\\s+(?:jam\\s+|pukul\\s+)?(\\d{1,2})(?:[.:](\\d{2}))?\\s*(pagi|siang|sore|malam)?$",
        RegexOption.IGNORE_CASE)
    /**
     * The verb is optional, so this matches any non-empty text and group 1 is whatever follows a
     * recognised verb.
     */
    private val SETTING = Regex("^(?:nyalakan|matikan|aktifkan|nonaktifkan|buka|atur|setelan|pengaturan)?\\s*(.+)$", RegexOption.IGNORE_CASE)
    private val OPEN = Regex("^(?:buka|jalankan|open)\\s+(.+)$", RegexOption.IGNORE_CASE)

    /** Menghasilkan daftar saran aksi dari sebuah kalimat. */
    fun parse(raw: String): List<Cmd> {
        /**
         * Collapsing runs of whitespace lets the single-space patterns and the keyword
         * startsWith/endsWith checks work on input with tabs or double spaces.
         */
        val text = raw.trim().replace(Regex("\\s+"), " ")
        if (text.isEmpty()) return emptyList()
        val out = mutableListOf<Cmd>()

        CALL.matchEntire(text)?.let { out += Cmd.Call(it.groupValues[1].trim()) }
        MSG.matchEntire(text)?.let { out += Cmd.Message(it.groupValues[1].trim()) }

        TIMER.matchEntire(text)?.let { m ->
            val n = m.groupValues[1].toIntOrNull() ?: return@let
            // A missing unit means minutes: "timer 5" gives 300 s, and "timer 2 jam masak" gives
            // 7200 s with label "masak".
            val seconds = when (m.groupValues[2].lowercase()) {
                "h", "jam" -> n * 3600
                "m", "menit", "mnt", "" -> n * 60
                else -> n
            }
            // Only 1 second up to 24 hours is kept, so "timer 0" adds nothing.
            if (seconds in 1..86400) out += Cmd.Timer(seconds, m.groupValues[3].trim())
        }

        ALARM.matchEntire(text)?.let { m ->
            var h = m.groupValues[1].toInt()
            // Missing minutes default to zero, so "alarm 7" gives 07:00.
            val min = m.groupValues[2].ifEmpty { "0" }.toInt()
            // "siang 2" becomes 14:00 while "siang 12" stays 12, "malam 7" becomes 19:00, and
            // "pagi 12" and "malam 12" become 0.
            when (m.groupValues[3].lowercase()) {
                "siang" -> if (h in 1..5) h += 12
                "sore" -> if (h in 1..11) h += 12
                "malam" -> if (h in 1..11) h += 12 else if (h == 12) h = 0
                "pagi" -> if (h == 12) h = 0
            }
            // The hour group accepts any one or two digits, so "alarm 25" is dropped here.
            if (h in 0..23 && min in 0..59) out += Cmd.Alarm(h, min)
        }

        /**
         * For "nyalakan wifi" the target becomes "wifi"; lowercasing first matches the lowercase
         * keyword lists.
         */
        val target = (SETTING.matchEntire(text.lowercase())?.groupValues?.get(1) ?: text.lowercase()).trim()
        /**
         * A keyword must be the whole target, its first words or its last words; "mode gelap
         * sekarang" hits DISPLAY, but a keyword only in the middle does not match.
         */
        SettingItem.entries.firstOrNull { item ->
            item.words.any { w -> target == w || target.startsWith("$w ") || target.endsWith(" $w") }
        }?.let { out += Cmd.Setting(it) }

        /**
         * OpenApp is appended last, after any Setting match.
         */
        OPEN.matchEntire(text)?.let { out += Cmd.OpenApp(it.groupValues[1].trim()) }
        return out
    }

    /** Skor kecocokan label vs kueri. Lebih besar = lebih cocok. */
    fun score(label: String, query: String): Int {
        val l = label.lowercase()
        val q = query.trim().lowercase()
        if (q.isEmpty()) return 0
        // Tiers run from exact 100 down to a subsequence 15; for label "Google Maps", query "maps"
        // scores 60 as a word prefix and "gmp" scores 15.
        if (l == q) return 100
        if (l.startsWith(q)) return 80
        if (l.split(' ', '-', '.').any { it.startsWith(q) }) return 60
        if (l.contains(q)) return 40
        // kecocokan berurutan (fuzzy sederhana)
        var i = 0
        // Greedy in-order scan: i advances only when the next query character appears, so i equals
        // q.length when all of q occurs in order.
        for (c in l) { if (i < q.length && c == q[i]) i++ }
        // Queries shorter than three characters never get the fuzzy score.
        if (i == q.length && q.length >= 3) return 15
        return 0
    }

    // ---------------- Klasifikasi clipboard ----------------

    enum class ClipKind(val label: String) {
        PHONE("Nomor telepon"), URL("Tautan"), EMAIL("Email"),
        ADDRESS("Alamat"), TRACKING("Nomor resi"), TEXT("Teks")
    }

    private val PHONE_RE = Regex("^(?:\\+62|62|0)8[1-9][0-9 \\-]{6,13}$")
    private val URL_RE = Regex("^(https?://|www\\.)\\S+$", RegexOption.IGNORE_CASE)
    private val EMAIL_RE = Regex("^[\\w.+-]+@[\\w-]+\\.[\\w.-]+$")
    private val ADDRESS_RE =
        Regex("\\b(jl\\.?|jln\\.?|jalan|gg\\.?|gang|komplek|perum(?:ahan)?|rt\\s*\\d|rw\\s*\\d|kel\\.|kec\\.|kecamatan|kelurahan|kota|kab\\.)\\b", RegexOption.IGNORE_CASE)
    private val TRACKING_RE = Regex("^(?=.*\\d)[A-Z0-9]{10,22}$")

    fun classify(raw: String): ClipKind {
        val t = raw.trim()
        if (t.isEmpty()) return ClipKind.TEXT
        val isOneLine = t.lines().size == 1
        // Spaces and hyphens are removed first, so "0812-3456-7890" is tested as "081234567890"
        // and counts as a phone.
        if (isOneLine && PHONE_RE.matches(t.replace(" ", "").replace("-", ""))) return ClipKind.PHONE
        if (isOneLine && URL_RE.matches(t)) return ClipKind.URL
        if (isOneLine && EMAIL_RE.matches(t)) return ClipKind.EMAIL
        // Checked after phone, so a valid phone number is never a tracking number; letters must be
        // uppercase and at least one digit is required.
        if (isOneLine && TRACKING_RE.matches(t)) return ClipKind.TRACKING
        // Address may span several lines but only under 200 characters.
        if (t.length < 200 && ADDRESS_RE.containsMatchIn(t)) return ClipKind.ADDRESS
        return ClipKind.TEXT
    }

    // ---------------- Heuristik jadwal & tugas ----------------

    private val DAY_RE = Regex(
        "\\b(senin|selasa|rabu|kamis|jumat|jum'at|sabtu|minggu|besok|lusa|hari ini|nanti malam|tanggal \\d{1,2}|\\d{1,2}/\\d{1,2})\\b",
        RegexOption.IGNORE_CASE)
    private val TIME_RE = Regex("\\b(?:jam|pukul)?\\s*\\d{1,2}[.:]\\d{2}\\b|\\bjam\\s+\\d{1,2}\\b", RegexOption.IGNORE_CASE)
    private val TASK_RE = Regex("\\b(tolong|siapkan|siapin|kirim|kirimkan|buat|buatkan|bawa|beli|bayar|cek|hubungi|jangan lupa|harus)\\b", RegexOption.IGNORE_CASE)

    /**
     * Menghitung jumlah kalimat yang memuat hari atau jam (maks 3) dan jumlah
     * tugas dari kata kerja aksi serta "dan"/"serta" sesudahnya (maks 5).
     */
    fun detect(raw: String): Detected {
        // Punctuation splits a sentence unless digits sit on both sides, so "jam 19.30" stays
        // whole while "jam 7." ends a sentence.
        val sentences = raw.split(Regex("(?<!\\d)[.!?]+|[.!?]+(?!\\d)|\\n+")).map { it.trim() }.filter { it.isNotEmpty() }

        // Counts sentences, not matches, with a cap of 3.
        val schedules = sentences.count { DAY_RE.containsMatchIn(it) || TIME_RE.containsMatchIn(it) }.coerceAtMost(3)

        var tasks = 0
        for (s in sentences) {
            if (TASK_RE.find(s) != null) {
                // mulai 1 untuk klausa pertama, tambah tiap "dan"/"serta" setelahnya
                val andCount = Regex("\\b(dan|serta)\\b", RegexOption.IGNORE_CASE)
                    .findAll(s.substring(TASK_RE.find(s)!!.range.last)).count()
                tasks += 1 + andCount
            }
        }
        // The cap of 5 applies to the total across all sentences.
        return Detected(schedules, tasks.coerceAtMost(5))
    }
}
