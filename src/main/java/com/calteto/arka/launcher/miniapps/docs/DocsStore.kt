/*
 * Persists each document as one JSON file under filesDir/docs, named by its id, holding meta,
 * sections, tables and Q&A history. list reads only meta, newest first; save writes a whole file,
 * load rebuilds it, and delete and trim remove files by id.
 */
package com.calteto.arka.launcher.miniapps.docs

import android.content.Context
import java.io.File
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Tiny JSON persistence for the Docs library: one file per document under filesDir/docs,
 * holding the parsed sections and tables plus the Q&A history.
 */
class DocsStore(context: Context) {
    /**
     * Created at construction; mkdirs leaves an existing folder untouched.
     */
    private val dir = File(context.filesDir, "docs").also { it.mkdirs() }

    /**
     * Unreadable or malformed files are skipped; newest addedAt comes first, which trim relies on.
     */
    fun list(): List<DocMeta> = dir.listFiles { f -> f.name.endsWith(".json") }.orEmpty()
        .mapNotNull { f -> runCatching {
            val m = JSONObject(f.readText()).getJSONObject("meta")
            DocMeta(m.getString("id"), m.getString("name"), m.getString("kind"),
                m.getInt("parts"), m.getInt("chars"), m.getLong("addedAt"))
        }.getOrNull() }
        .sortedByDescending { it.addedAt }

    /**
     * Callers must handle JSONException; rows become nested string arrays and sources a plain
     * array.
     */
    @Throws(JSONException::class)
    fun save(meta: DocMeta, doc: DocContent, qa: List<DocQA>) {
        val out = JSONObject()
        out.put("meta", JSONObject().put("id", meta.id).put("name", meta.name)
            .put("kind", meta.kind).put("parts", meta.parts).put("chars", meta.chars)
            .put("addedAt", meta.addedAt))
        out.put("sections", JSONArray(doc.sections.map {
            JSONObject().put("label", it.label).put("text", it.text) }))
        out.put("tables", JSONArray(doc.tables.map {
            JSONObject().put("name", it.name)
                .put("rows", JSONArray(it.rows.map { row -> JSONArray(row) })) }))
        out.put("qa", JSONArray(qa.map {
            JSONObject().put("q", it.question).put("a", it.answer)
                .put("src", JSONArray(it.sources)) }))
        // Write to a temp file first, then rename it into place.
        val tmp = File(dir, "${meta.id}.tmp")
        tmp.writeText(out.toString())
        tmp.renameTo(File(dir, "${meta.id}.json"))
    }

    /**
     * Null if the file is missing or a required key is absent or malformed; name and kind come
     * from meta.
     */
    fun load(id: String): Pair<DocContent, List<DocQA>>? = runCatching {
        val o = JSONObject(File(dir, "$id.json").readText())
        val m = o.getJSONObject("meta")
        val sa = o.getJSONArray("sections")
        val sections = (0 until sa.length()).map { i ->
            val s = sa.getJSONObject(i); DocSection(s.getString("label"), s.getString("text")) }
        // "tables" may be absent; it then falls back to an empty list.
        val ta = o.optJSONArray("tables")
        val tables = ta?.let { a -> (0 until a.length()).map { i ->
            val t = a.getJSONObject(i); val ra = t.getJSONArray("rows")
            DocTable(t.getString("name"),
                (0 until ra.length()).map { j -> ra.getJSONArray(j).strings() }) } } ?: emptyList()
        // Files without qa or src still load with empty lists.
        val qa = o.optJSONArray("qa")?.let { qa ->
            (0 until qa.length()).map { i ->
                val q = qa.getJSONObject(i)
                val src = q.optJSONArray("src")
                DocQA(q.getString("q"), q.getString("a"),
                    src?.let { s -> (0 until s.length()).map { j -> s.optString(j) } } ?: emptyList())
            }
        } ?: emptyList()
        DocContent(m.getString("name"), m.getString("kind"), sections, tables) to qa
    }.getOrNull()

    /**
     * optString gives each cell as text, so non-string values don't abort the load.
     */
    private fun JSONArray.strings(): List<String> = (0 until length()).map { optString(it) }

    fun delete(id: String) { File(dir, "$id.json").delete() }

    /**
     * Keeps the max newest documents: with 12 stored and max 10, list drops the first 10 and
     * deletes the 2 oldest; a negative max makes drop throw.
     */
    fun trim(max: Int) = list().drop(max).forEach { delete(it.id) }
}
