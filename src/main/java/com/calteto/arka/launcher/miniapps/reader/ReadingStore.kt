/*
 * Stores Reading objects as one JSON array in the app's files directory. save builds the JSON,
 * writes it to a sibling .tmp file and renames that onto the target. load reads the array back,
 * giving an empty list when the file is absent or anything fails to parse. Terms are stored as
 * two-element arrays and Q&A items as objects with "q" and "a" keys.
 */
package com.calteto.arka.launcher.miniapps.reader

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

class ReadingStore(context: Context) {

    private val file = File(context.filesDir, "arka/readings.json")

    fun load(): List<Reading> {
        return try {
            if (!file.exists()) return emptyList()
            // Any exception, including one from an entry lacking "id", discards every entry, not
            // just the bad one.
            val arr = JSONArray(file.readText())
            (0 until arr.length()).map { fromJson(arr.getJSONObject(it)) }
        } catch (_: Exception) {
            emptyList()
        }
    }

    fun save(list: List<Reading>) {
        file.parentFile?.mkdirs()
        val tmp = File(file.path + ".tmp")
        // Only the first MAX items of the caller's list are written, so with 45 readings the last
        // 5 are dropped.
        val arr = JSONArray(list.take(MAX).map { toJson(it) })
        tmp.writeText(arr.toString())
        tmp.renameTo(file)
    }

    private fun toJson(r: Reading) = JSONObject()
        .put("id", r.id)
        .put("title", r.title)
        .put("source", r.source)
        .put("text", r.text)
        .put("createdAt", r.createdAt)
        .put("points", JSONArray(r.points))
        .put("terms", JSONArray(r.terms.map { JSONArray(listOf(it.first, it.second)) }))
        .put("qa", JSONArray(r.qa.map { JSONObject().put("q", it.question).put("a", it.answer) }))
        .put("truncated", r.truncated)

    /**
     * A missing array gives an empty list; each element is read with optString and passed through
     * plainText.
     */
    private fun JSONArray?.strings(): List<String> {
        if (this == null) return emptyList()
        return (0 until length()).map { optString(it).let(::plainText) }
    }

    private fun fromJson(o: JSONObject): Reading {
        val terms = o.optJSONArray("terms")
        val qa = o.optJSONArray("qa")
        return Reading(
            id = o.getString("id"),
            title = o.optString("title"),
            source = o.optString("source"),
            text = o.optString("text"),
            createdAt = o.optLong("createdAt"),
            points = o.optJSONArray("points").strings(),
            terms = if (terms == null) emptyList() else (0 until terms.length()).map {
                val a = terms.getJSONArray(it)
                a.optString(0).let(::plainText) to a.optString(1).let(::plainText)
            },
            qa = if (qa == null) emptyList() else (0 until qa.length()).map {
                val obj = qa.getJSONObject(it)
                QA(obj.optString("q"), obj.optString("a"))
            },
            truncated = o.optBoolean("truncated"),
        )
    }

    companion object {
        const val MAX = 40
    }
}
