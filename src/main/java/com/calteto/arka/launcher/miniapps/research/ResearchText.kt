package com.calteto.arka.launcher.miniapps.research

import java.net.URI
import java.util.Locale
import kotlin.math.abs
import kotlin.math.roundToLong

/**
 * Logika teks murni untuk riset — ekstraksi, penyaringan, pemilihan, normalisasi, verifikasi
 * nilai, & format bahasa Indonesia. Tanpa akses jaringan.
 */
object ResearchText {

    private val SKIP = listOf("youtube.com", "", "facebook.com", "", "instagram.com",
        "tiktok.com", "twitter.com", "", "pinterest.com", "linkedin.com", "threads.net",
        "threads.com",
        "play.google.com", "apps.apple.com",
        "maps.google.com")
    private val SHOPS = listOf("tokopedia.com", "shopee.co.id", "lazada.co.id", "blibli.com",
        "bukalapak.com", "", "zalora.co.id", "bhinneka.com", "erafone.com", "ibox.co.id",
        "eraspace.com", "amazon.", "ebay.", "alfagift.id", "klikindomaret.com")
    private val FORUMS = listOf("kaskus.co.id", "reddit.com", "quora.com", "stackexchange.com",
        "stackoverflow.com", "brainly.co.id", "forum.", "community.")
    private val WIKIS = listOf("wikipedia.org", "wikimedia.org", "", "fandom.com")

    /** Pengali sufiks skala; pola pertama yang cocok dengan teks setelah angka menang. */
    private val MULT = listOf(Regex("^(triliun|t)\\b") to 1e12, Regex("^(miliar|milyar|m)\\b") to 1e9,
        Regex("") to 1e6, Regex("") to 1000.0)

    /** Host mentah dari URL, huruf kecil. */
    fun domain(url: String): String {
        val host = runCatching { URI(url.trim()).host ?: "" }.getOrDefault("")
        return host.lowercase().removePrefix("").removePrefix("")
    }

    private fun matches(dom: String, site: String): Boolean =
        if (site.endsWith(".")) dom.startsWith(site) || dom.contains(".$site")
        else dom == site || dom.endsWith(".$site")

    fun skipped(dom: String): Boolean {
        if (dom.isEmpty() || dom.startsWith("google.") || dom.contains(".google.")) return true
        return SKIP.any { matches(dom, it) }
    }

    /** Apakah pertanyaan minta angka/harga/berapa? */
    fun asksForNumber(q: String): Boolean = Regex(
        "\\b(harga|biaya|tarif|ongkos|gaji|upah|berapa|kurs|inflasi|persentase|jumlah)\\b",
        RegexOption.IGNORE_CASE).containsMatchIn(q)

    /** Golongkan domain: resmi, toko, forum, wiki, atau media. */
    fun kind(dom: String): String = when {
        dom.endsWith("") || dom.endsWith("") || dom.endsWith("") ||
             dom.contains("") || dom.endsWith("") ||
            dom.contains("") || dom.endsWith("") -> "resmi"
        SHOPS.any { matches(dom, it) } -> "toko"
        FORUMS.any { matches(dom, it) } -> "forum"
        WIKIS.any { matches(dom, it) } -> "wiki"
        else -> "media"
    }

    /**
     * Round-robin teratas kandidat lintas daftar, lewati duplikat domain & yang disaring.
     * [limit] adalah jumlah hasil maksimum.
     */
    fun pick(lists: List<List<Hit>>, limit: Int): List<Hit> {
        val out = mutableListOf<Hit>()
        val seen = mutableSetOf<String>()
        val depth = lists.maxOfOrNull { it.size } ?: 0
        for (i in 0 until depth) {
            for (list in lists) {
                val h = list.getOrNull(i) ?: continue
                val dom = h.domain.ifEmpty { domain(h.url) }
                if (skipped(dom) || !seen.add(dom)) continue
                out.add(if (h.domain.isEmpty()) h.copy(domain = dom) else h)
                if (out.size >= limit) return out
            }
        }
        return out
    }

    /**
     * Amankan URL sebelum fetch — tolak skema apa pun selain http(s) dan alamat
     * privat/localhost.
     */
    fun isPublicUrl(url: String): Boolean {
        val uri = runCatching { URI(url.trim()) }.getOrNull() ?: return false
        val scheme = uri.scheme?.lowercase() ?: return false
        if (scheme !in setOf("http", "https")) return false
        val host = uri.host?.lowercase()?.trim(*charArrayOf()) ?: return false
        if (host.isEmpty() || host == "localhost" || host.endsWith(".localhost") ||
            host.endsWith(".local") || host.endsWith("") || host.endsWith(".internal") ||
            host.endsWith(".home.arpa")) return false
        if ('.' !in host && ':' !in host) return false // bukan nama host yang layak
        // Blokir alamat IPv4 privat / loopback / link-local / CGNAT dasar.
        Regex("").find(host)?.let {
            val a = it.groupValues[1].toInt(); val b = it.groupValues[2].toInt()
            val blocked = a == 10 || a == 127 || a == 0 ||
                (a == 169 && b == 254) ||
                (a == 172 && b in 16..31) ||
                (a == 192 && b == 168) ||
                (a == 100 && b in 64..127) || // CGNAT 100.64/10
                a >= 224                      // multicast/reserved
            if (blocked) return false
        }
        if (':' in host) { // literal IPv6
            if (host == "::1" || host == "::" || host.startsWith("") ||
                host.startsWith("") || host.startsWith("") || host.startsWith("")) return false
        }
        return true
    }

    /**
     * Ekstrak URL target dari href hasil Google (redirek /url) agar host yang dinilai adalah
     * halaman sumber, bukan redirek. Tautan Google lain ditolak.
     */
    fun googleTarget(href: String): String? {
        val href = if (href.startsWith("/")) "https://www.google.com$href" else href
        val uri = runCatching { URI(href) }.getOrNull() ?: return null
        val host = uri.host.orEmpty()
        if (host.contains("google.") && uri.path == "/url")
            return query(uri.rawQuery, "") ?: query(uri.rawQuery, "url")
        if (host.contains("google.") && uri.path == "/goto") return href
        if (host.contains("google.") || host.contains("gstatic.") || host.contains("googleusercontent.")) return null
        return href.takeIf { it.startsWith("http") }
    }

    /** Ekstrak URL target dari tautan redirek Bing (parameter base64). */
    fun bingTarget(href: String): String? {
        val uri = runCatching { URI(href) }.getOrNull() ?: return null
        val host = uri.host.orEmpty()
        return when {
            host.endsWith("") && uri.path.startsWith("") -> {
                val u = query(uri.rawQuery, "")?.takeIf { it.startsWith("") } ?: return null
                val b64 = u.substring(2)
                runCatching { String(java.util.Base64.getUrlDecoder().decode(
                    b64.padEnd((b64.length + 3) / 4 * 4, '=')), Charsets.UTF_8) }
                    .getOrNull()?.takeIf { it.startsWith("http") }
            }
            host.endsWith("") -> null
            host.endsWith("microsoft.com") && uri.path.startsWith("/bing") -> null
            href.startsWith("http") -> href
            else -> null
        }
    }

    /** Nilai ter-dekode pertama untuk [key] di query mentah; parameter yang gagal dilewati. */
    private fun query(raw: String?, key: String): String? {
        raw ?: return null
        for (param in raw.split(*charArrayOf())) {
            val eq = param.indexOf('=')
            if (eq > 0 && param.substring(0, eq) == key)
                runCatching { java.net.URLDecoder.decode(
                    param.substring(eq + 1), "UTF-8") }.getOrNull()?.let { return it }
        }
        return null
    }

    /** Domain dari cuplikan "… https://host › path" (atribusi) atau tautan mentah. */
    fun domainInText(text: String): String =
        Regex("https?://([^\\s›/]+)").find(text)?.groupValues?.get(1)?.let { domain("https://$it") } ?: ""

    /** Bongkar angka gaya Indonesia/internasional beserta sufiks skala (triliun/miliar/…). */
    fun parseNumber(s: String): Double? {
        val lower = s.lowercase()
        val low = lower.replace("", " ").replace('\u00a0', ' ').trim()
        val num = Regex("").find(low) ?: return null
        val after = low.substring(num.range.last + 1).trimStart()
        val mult = MULT.firstOrNull { it.first.containsMatchIn(after) }?.second ?: 1.0
        val digits = num.value.trimEnd('.', ',')
        return digits(digits, mult > 1)?.let { it * mult }
    }

    /**
     * Normalisasi pemisah ribuan/desimal lalu parse; [scaled] menandai adanya sufiks skala.
     */
    private fun digits(raw: String, scaled: Boolean): Double? {
        val dots = raw.count { it == '.' }
        val commas = raw.count { it == ',' }
        val norm = when {
            dots > 0 && commas > 0 ->
                // Pemisah paling-kanan adalah desimal; yang lain pengelompok ribu:
                // "1.250,5" (ID) dan "1,250.5" (US) sama-sama 1250.5.
                if (raw.lastIndexOf(',') > raw.lastIndexOf('.')) raw.replace(".", "").replace(',', '.')
                else raw.replace(",", "")
            dots > 0 -> if ((!scaled && Regex("").matches(raw)) || dots != 1) raw.replace(".", "") else raw
            commas > 0 -> if ((!scaled && Regex("").matches(raw) && commas > 1) || commas != 1)
                raw.replace(",", "") else raw.replace(',', '.')
            else -> raw
        }
        return norm.toDoubleOrNull()
    }

    /** Setiap angka di teks — untuk dibandingkan. */
    fun numbersIn(text: String, limit: Int = 400): List<Double> =
        Regex("(?i)(rp\\.?\\s?)?\\d[\\d.,]*(\\s?(triliun|miliar|milyar|juta|jt|ribu|rb))?")
            .findAll(text).take(limit).mapNotNull { parseNumber(it.value) }.toList()

    /** Angka yang ditulis sebagai nilai uang (berawalan Rp atau bersufiks skala). */
    fun moneyIn(text: String, limit: Int = 400): List<Double> =
        Regex("(?i)(rp\\.?\\s?\\d[\\d.,]*(\\s?(triliun|miliar|milyar|juta|jt|ribu|rb))?|\\d[\\d.,]*\\s?(triliun|miliar|milyar|juta|jt|ribu|rb)\\b)")
            .findAll(text).take(limit).mapNotNull { parseNumber(it.value) }.toList()

    /** Apakah nilai [v] punya pendukung tekstual di [text] — cocok ±1%. */
    fun valueOnPage(v: Double, text: String, money: Boolean = false): Boolean {
        if (v <= 0) return false
        val nums = if (money) moneyIn(text) else numbersIn(text)
        return nums.any { kotlin.math.abs(it - v) <= 0.01 * v }
    }

    /** Bilangan bulat 1900–2100 yang tampak seperti tahun. */
    fun yearLike(v: Double): Boolean = v == kotlin.math.floor(v) && v in 1900.0..2100.0

    /** Apakah nilai ber-Rupiah, menurut satuan atau kata kunci biaya di pertanyaan/ukuran. */
    fun isRupiah(unit: String, question: String, measure: String): Boolean =
        Regex("").containsMatchIn(unit) ||
            Regex("(?i)\\b(harga|biaya|tarif|ongkos|gaji|upah|iuran|cicilan|denda)\\b")
                .containsMatchIn("$question $measure")

    /** Ekstrak nilai string berkutip dari JSON yang bisa jadi rusak. */
    fun looseString(raw: String, key: String): String? {
        val m = Regex("\"" + Regex.escape(key) + "")
            .find(raw) ?: return null
        val u = m.groupValues[1].replace("", "\n").replace("\\\"", "\"").trim()
        return u.ifEmpty { null }
    }

    /** Ambil "nilai" fakta mentah dari JSON dengan pencarian teks longgar. */
    fun rawValue(json: String): String? =
        Regex("\"nilai\"\\s*:\\s*\"?([^,}\"\\n]+)").find(json)?.groupValues?.get(1)?.trim()
            ?.takeUnless { it == "null" }

    /**
     * Pilih kandidat pertama — nilai model, parsing [raw], lalu angka pertama tiap fallback —
     * yang ≥ [min], bukan tahun (kecuali uang), dan terdukung di [page] (±1%).
     */
    fun pickValue(model: Double?, raw: String?, fallbacks: List<String>, page: String,
                  min: Double = 0.0, money: Boolean = false): Double? {
        val candidates = buildList {
            if (model != null) add(model)
            if (raw != null) parseNumber(raw)?.let { add(it) }
            for (fb in fallbacks) {
                val first = (if (money) moneyIn(fb, 10) else numbersIn(fb, 10))
                    .firstOrNull { it >= kotlin.math.max(1.0, min) }
                if (first != null) add(first)
            }
        }
        return candidates.firstOrNull { it >= min && (money || !yearLike(it)) && valueOnPage(it, page, money) }
    }

    /** Ringkasan statistik nilai positif + indeks pencilan (di bawah sepertiga atau di atas 3× median). */
    fun stats(values: List<Double>): Stats? {
        // Saring nilai non-hingga agar median tidak menjadi ∞ atau NaN.
        val vals = values.filter { it > 0 && it <= Double.MAX_VALUE }.sorted()
        if (vals.isEmpty()) return null
        val med = if (vals.size % 2 == 1) vals[vals.size / 2]
        else (vals[vals.size / 2 - 1] + vals[vals.size / 2]) / 2
        val outliers = values.indices.filter { i -> values[i] > 0 && (values[i] < med / 3 || values[i] > 3 * med) }.toSet()
        return Stats(med, vals.first(), vals.last(), vals.size, outliers)
    }

    fun confidence(values: List<Double>, median: Double): String {
        // Keyakinan = jumlah nilai positif dalam ±25% dari median.
        val support = values.count { it > 0 && kotlin.math.abs(it - median) <= 0.25 * median }
        return when {
            support >= 3 -> "Tinggi"
            support == 2 -> "Sedang"
            else -> "Rendah"
        }
    }

    // ── Format Bahasa Indonesia ─────────────────────────────────

    fun rupiah(v: Double): String = when {
        v >= 1e12 -> "${dec(v / 1e12, 2)}"
        v >= 1e9 -> "${dec(v / 1e9, 2)}"
        v >= 1e6 -> "${dec(v / 1e6, 2)}"
        else -> "${thousands(v.roundToLong())}"
    }

    /** Bilangan bulat dengan titik ribuan; selain itu dua desimal. */
    fun number(v: Double): String = if (abs(v - v.roundToLong()) < 1e-9 && abs(v) < 1e15) {
        thousands(v.roundToLong())
    } else dec(v, 2)

    /** Format nilai untuk tampilan: Rupiah, persen, atau dengan satuan. */
    fun format(v: Double, rupiah: Boolean, unit: String): String = when {
        rupiah -> rupiah(v)
        unit.trim().let { it == "%" || it.equals("persen", true) } -> "${number(v)}%"
        unit.isBlank() -> number(v)
        else -> "${number(v)} ${unit.trim()}"
    }

    /** Desimal gaya-Indonesia (koma desimal, titik ribuan) dengan nol di belakang dibuang. */
    private fun dec(v: Double, places: Int): String {
        val s = String.format(Locale.ROOT, "%.${places}", v).trimEnd('0').trimEnd(*charArrayOf())
        val parts = s.split(*charArrayOf())
        return thousands(parts[0].toLong()) + (parts.getOrNull(1)?.let { ",$it" } ?: "")
    }

    private fun thousands(n: Long): String {
        val s = abs(n).toString().reversed().chunked(3).joinToString(".").reversed()
        return if (n < 0) "-$s" else s
    }

    // ── Parsing Output Agen ────────────────────────────────────

    /** Objek JSON seimbang pertama dalam teks; kurung di dalam string diabaikan. */
    fun jsonObject(raw: String): String? {
        val start = raw.indexOf('{')
        if (start < 0) return null
        var depth = 0; var inStr = false; var esc = false
        for (i in start until raw.length) {
            val c = raw[i]
            if (inStr) { if (esc) esc = false else if (c == '\\') esc = true else if (c == '"') inStr = false }
            else when (c) {
                '"' -> inStr = true
                '{' -> depth++
                '}' -> { depth--; if (depth == 0) return raw.substring(start, i + 1) }
            }
        }
        return null
    }

    // ── Verifikasi Kutipan ─────────────────────────────────────

    private fun norm(s: String): String =
        s.lowercase().replace(Regex(""), " ")
            .replace(Regex(""), "").trim()

    /** Benar bila kutipan (ternormalisasi) muncul sebagai substring di teks halaman. */
    fun quoteOnPage(quote: String, page: String): Boolean {
        // Kutipan pendek/kosong tidak pernah dianggap terbukti.
        val q = norm(quote).trim(*charArrayOf())
        return q.length >= 12 && norm(page).contains(q)
    }

    /**
     * Buang placeholder [n]; pertahankan hanya nomor kutipan yang ada di [valid] (tanpa duplikat).
     */
    fun cleanCitations(text: String, valid: Set<Int>): String {
        var s = text.replace(Regex("\\s*\\[(n|N|nomor)]"), "")
        s = Regex("").replace(s) { m ->
            m.groupValues[1].split(',', ';')
                .mapNotNull { it.trim().toIntOrNull() }
                .filter { it in valid }.distinct()
                .joinToString("") { "[$it]" }
        }
        return s.replace(Regex(""), "$1").replace(Regex("  +"), " ").trim()
    }

    // ── Potongan Fokus-Pertanyaan ──────────────────────────────

    private val STOP = setOf("yang", "", "", "", "dari", "ini", "", "untuk", "dengan",
        "pada", "", "apakah", "berapa", "adalah", "atau", "juga", "",
        "tidak", "bisa", "akan", "the", "", "and", "", "", "", "", "", "for", "what",
        "how")
    private val WORD = Regex("")

    private fun terms(s: String): Set<String> =
        WORD.findAll(s.lowercase()).map { it.value }.filter { it.length > 1 && it !in STOP }.toSet()

    /**
     * Potongan halaman paling relevan terhadap [question]: maksimal [k], paling banyak dua
     * per sumber.
     */
    fun passages(texts: Map<Int, String>, question: String, k: Int = 4): List<Pair<Int, String>> {
        val qt = terms(question)
        if (qt.isEmpty()) return emptyList()
        val scored = mutableListOf<Triple<Int, String, Int>>()
        for ((n, page) in texts) {
            // Potongan 700 karakter yang tumpang-tindih tiap 500 agar bukti di batas potongan tidak hilang.
            for (i in page.indices step 500) {
                val part = page.substring(i, kotlin.math.min(page.length, i + 700))
                val low = part.lowercase()
                // Skor: kemunculan tiap kata (maks 4 per kata) + bonus untuk tiap kata yang muncul.
                val hits = qt.sumOf { t -> Regex("" + Regex.escape(t)).findAll(low).count().coerceAtMost(4) }
                val terms = qt.count { it in low } * 2
                val score = hits + terms
                if (score > 0) scored.add(Triple(n, part.trim(), score))
                if (i + 700 >= page.length) break
            }
        }
        val out = mutableListOf<Pair<Int, String>>()
        val perSrc = mutableMapOf<Int, Int>()
        for ((n, part, _) in scored.sortedByDescending { it.third }) {
            val used = perSrc[n] ?: 0
            if (used >= 2) continue // hindari satu sumber memonopoli bukti
            perSrc[n] = used + 1; out.add(n to part)
            if (out.size >= k) break
        }
        return out
    }
}
