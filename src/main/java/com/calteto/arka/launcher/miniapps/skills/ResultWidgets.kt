package com.calteto.arka.launcher.miniapps.skills

import com.calteto.arka.ArkaWidget
import org.json.JSONArray
import org.json.JSONObject

/**
 * Membentuk [ArkaWidget] dari data terstruktur (JSON) yang dikembalikan sebuah tool/skill.
 * Penyusunan ini lokal: tanpa panggilan ke LLM.
 */
object ResultWidgets {

    private const val MAX_ROWS = 12

    /** "total_forks" / "primaryLanguage" → "Total forks" / "Primary language". */
    fun humanize(key: String): String {
        // Words split only at a lowercase-to-uppercase boundary, so "HTTPStatus" becomes
        // "Httpstatus" rather than two words.
        var s = key.replace(Regex("([a-z])([A-Z])"), "$1 $2").replace('_', ' ').replace('-', ' ')
        s = s.trim().lowercase()
        return s.replaceFirstChar { it.uppercaseChar() }
    }

    /** Judul widget dari nama tool/skill. */
    fun title(name: String): String = humanize(name)

    private fun scalar(v: Any?): String? = when {
        v == null || v == JSONObject.NULL -> null
        v is JSONObject || v is JSONArray -> null
        // Whole doubles print without ".0", so 3.0 gives "3" and 2.5 stays "2.5". Magnitudes of
        // 1e15 or more keep Double formatting.
        v is Double -> if (v == Math.floor(v) && kotlin.math.abs(v) < 1e15) v.toLong().toString() else v.toString()
        else -> v.toString()
    }

    private fun number(v: Any?): Double? = when (v) {
        is Number -> v.toDouble()
        else -> null
    }

    /**
     * Terjemahkan nilai mentah (String JSON / JSONObject / JSONArray) menjadi widget, atau null
     * bila tidak ada tampilan alami yang bisa diturunkan (mis. teks biasa).
     */
    fun from(title: String, raw: Any?, id: Long): ArkaWidget? {
        val value: Any? = when (raw) {
            is String -> {
                val t = raw.trim()
                // Only text starting with { or [ is parsed. Plain text or invalid JSON gives null,
                // meaning no widget.
                if (t.startsWith("{") || t.startsWith("[")) runCatching {
                    if (t.startsWith("{")) JSONObject(t) else JSONArray(t)
                }.getOrNull() else null
            }
            else -> raw
        }
        return when (value) {
            is JSONObject -> fromObject(title, value, id)
            is JSONArray -> fromArray(title, value, id)
            else -> null
        }
    }

    private fun fromObject(title: String, o: JSONObject, id: Long): ArkaWidget? {
        val keys = o.keys().asSequence().toList()
        if (keys.isEmpty()) return null

        // Satu kunci berisi objek/array → buka lapis pembungkusnya (mis. {"data": {...}}).
        if (keys.size == 1 && (o.opt(keys[0]) is JSONObject || o.opt(keys[0]) is JSONArray)) {
            // Nested single-key wrappers unwrap repeatedly through recursion, e.g.
            // {"a":{"b":[...]}} ends at the array.
            return from(title, o.opt(keys[0]), id)
        }

        // Semua nilai numerik (≥3) → grafik batang per kunci.
        val nums = keys.mapNotNull { k -> number(o.opt(k))?.let { k to it } }
        // Needs at least 3 keys, all numeric. Booleans and numeric strings are not Number, so one
        // such value sends the object to a card.
        if (nums.size >= 3 && nums.size == keys.size) {
            return ArkaWidget.Chart(
                id = id, title = title, kind = "bar",
                labels = nums.map { humanize(it.first) }, values = nums.map { it.second }, unit = "",
            )
        }

        // Campuran → baris key-value ringkas (nilai objek/array diratakan satu tingkat).
        val rows = keys.flatMap { k ->
            val v = o.opt(k)
            // Only one level is flattened. Nested objects or arrays inside are dropped, because
            // scalar() returns null for them.
            when (v) {
                is JSONObject -> v.keys().asSequence().mapNotNull { sub ->
                    scalar(v.opt(sub))?.let { humanize(k) + " · " + humanize(sub) to it }
                }.toList()
                is JSONArray -> listOf(humanize(k) to (0 until v.length()).mapNotNull { scalar(v.opt(it)) }.joinToString(", "))
                else -> listOfNotNull(scalar(v)?.let { humanize(k) to it })
            }
        }.filter { it.second.isNotBlank() }.take(MAX_ROWS)
        // Blank values are removed before the 12-row limit. If nothing remains, no card is made.
        if (rows.isEmpty()) return null
        return ArkaWidget.Card(id, title, rows)
    }

    private fun fromArray(title: String, a: JSONArray, id: Long): ArkaWidget? {
        if (a.length() == 0) return null
        val items = (0 until a.length()).map { a.opt(it) }
        val objects = items.filterIsInstance<JSONObject>()

        // Columns are the union of keys in first-seen order, capped at 5. Keys an item lacks show
        // as "".
        if (objects.size == a.length()) { // larik berisi objek → tabel, kolom diperluas lintas item
            val cols = objects.flatMap { it.keys().asSequence().toList() }.distinct().take(5)
            if (cols.isEmpty()) return null
            val rows = objects.take(MAX_ROWS).map { obj -> cols.map { c -> scalar(obj.opt(c)) ?: "" } }
            return ArkaWidget.Table(id, title, cols.map(::humanize), rows)
        }
        // larik campuran/skalar → kartu indeks
        val rows = items.mapNotNull { scalar(it) }.take(MAX_ROWS)
        if (rows.isEmpty()) return null
        return ArkaWidget.Card(id, title, rows.mapIndexed { i, v -> (i + 1).toString() to v })
    }
}
