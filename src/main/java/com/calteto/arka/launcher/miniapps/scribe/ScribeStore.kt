/*
 * Persists recorded notes as one JSON array in the app's private files directory, capped at MAX
 * entries. save writes the whole list to a temporary file that is then renamed over the target.
 * load maps each object back to a ScribeNote, and any read or parse exception yields an empty list
 * rather than a partial one. Segments are stored as objects with their start second under "t", and
 * the added action indices as a plain int array.
 */
package com.calteto.arka.launcher.miniapps.scribe

import android.content.Context
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/** Catatan Arka Suara, tersimpan lokal sebagai JSON. */
class ScribeStore(context: Context) {

    /**
     * The arka subfolder is created on demand by save.
     */
    private val file = File(context.filesDir, "arka/scribe.json")

    companion object {
        /** Batas jumlah catatan yang disimpan. */
        const val MAX = 40
    }

    fun load(): List<ScribeNote> {
        try {
            if (!file.exists()) return emptyList()
            val array = JSONArray(file.readText())
            return List(array.length()) { i -> fromJson(array.getJSONObject(i)) }
        } catch (_: Exception) {
            return emptyList()
        }
    }

    fun save(list: List<ScribeNote>) {
        file.parentFile?.mkdirs()
        // Tulis dulu ke berkas sementara, baru ganti lewat rename.
        val tmp = File(file.path + ".tmp")
        // Only the first MAX notes are written, so with newest-first lists the oldest note beyond
        // 40 is dropped.
        val array = JSONArray(list.take(MAX).map { toJson(it) })
        tmp.writeText(array.toString())
        tmp.renameTo(file)
    }

    private fun toJson(n: ScribeNote): JSONObject = JSONObject()
        .put("id", n.id)
        .put("title", n.title)
        .put("createdAt", n.createdAt)
        .put("durationSec", n.durationSec)
        .put("segments", JSONArray(n.segments.map { JSONObject().put("t", it.startSec).put("text", it.text) }))
        .put("points", JSONArray(n.points))
        .put("actions", JSONArray(n.actions))
        .put("added", JSONArray(n.added.toList()))

    /**
     * Only id is required; every other missing field falls back to the opt defaults or to empty
     * lists.
     */
    private fun fromJson(o: JSONObject): ScribeNote {
        val segments = o.optJSONArray("segments") ?: JSONArray()
        val added = o.optJSONArray("added") ?: JSONArray()
        return ScribeNote(
            id = o.getString("id"),
            title = o.optString("title"),
            createdAt = o.optLong("createdAt"),
            durationSec = o.optInt("durationSec"),
            segments = List(segments.length()) { i ->
                val s = segments.getJSONObject(i)
                Segment(s.optInt("t"), s.optString("text"))
            },
            points = o.optJSONArray("points")?.let { a -> List(a.length()) { a.optString(it) } } ?: emptyList(),
            actions = o.optJSONArray("actions")?.let { a -> List(a.length()) { a.optString(it) } } ?: emptyList(),
            added = List(added.length()) { added.optInt(it) }.toSet(),
        )
    }
}
