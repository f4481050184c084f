/*
 * Persists research records as JSON files in the app's private files directory. Each record gets
 * one file, plus a subdirectory named by its id that holds numbered source-text files. save and
 * list round-trip a Research through encode and decode, which map each field to a JSON key and
 * back. saveText and texts share that subdirectory, and delete and trim remove the JSON file and
 * the subdirectory together. Recency order comes from file modification time, so saving a record
 * again moves it to the front.
 */
package com.calteto.arka.launcher.miniapps.research

import android.content.Context
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/**
 * Riset disimpan ke files/research/ milik aplikasi: <id>.json per riset +
 * <id>/<n>.txt per teks sumber (agar bisa ditelusuri ulang & diringkas lagi).
 */
class ResearchStore(context: Context) {

    /**
     * Created at construction so later writes can assume the directory exists. mkdirs only returns
     * false, without throwing, if the directory is already there.
     */
    private val dir = File(context.filesDir, "research").apply { mkdirs() }

    /** Semua riset, terbaru dulu. File rusak dilewati, bukan menggagalkan. */
    fun list(): List<Research> = (dir.listFiles { f -> f.name.endsWith(".json") } ?: emptyArray())
        .sortedByDescending { it.lastModified() }
        .mapNotNull { f -> runCatching { decode(JSONObject(f.readText())) }.getOrNull() }

    /**
     * Overwrites any record with the same id and refreshes its modification time, which list and
     * trim use for ordering.
     */
    fun save(r: Research) {
        File(dir, "${r.id}.json").writeText(encode(r).toString())
    }

    /** Teks halaman sumber #n, dipotong sampai [MAX_TEXT] karakter. */
    fun saveText(id: String, n: Int, text: String) {
        // The id subdirectory must exist first because writeText does not create parent
        // directories. Saving the same n again replaces the earlier text.
        File(dir, id).mkdirs()
        File(dir, "$id/$n.txt").writeText(text.take(MAX_TEXT))
    }

    /** Semua teks sumber, indeks nomor sumber → teks. */
    fun texts(id: String): Map<Int, String> = (File(dir, id).listFiles { f -> f.name.endsWith(".txt") }
        ?: emptyArray()).mapNotNull { f ->
            f.name.removeSuffix(".txt").toIntOrNull()?.let { n -> n to f.readText() }
        }.toMap()

    /**
     * The two removals are independent, so a record with no text directory, or a directory with no
     * JSON file, is still cleaned up without an exception.
     */
    fun delete(id: String) {
        File(dir, "$id.json").delete()
        File(dir, id).deleteRecursively()
    }

    /** Sisakan [max] riset terbaru, yang lain dihapus. */
    fun trim(max: Int) {
        (dir.listFiles { f -> f.name.endsWith(".json") } ?: emptyArray())
            .sortedByDescending { it.lastModified() }
            .drop(max)
            .forEach { delete(it.name.removeSuffix(".json")) }
    }

    /**
     * A null value is written as JSONObject.NULL so that decode can tell it apart with isNull. The
     * state is stored by enum name.
     */
    private fun encode(r: Research) = JSONObject()
        .put("id", r.id).put("question", r.question).put("deep", r.deep)
        .put("createdAt", r.createdAt).put("keywords", JSONArray(r.keywords)).put("engine", r.engine)
        .put("numeric", r.numeric).put("rupiah", r.rupiah).put("unit", r.unit)
        .put("measure", r.measure).put("summary", r.summary)
        .put("suggestions", JSONArray(r.suggestions)).put("stopped", r.stopped)
        .put("sources", JSONArray(r.sources.map { s ->
            JSONObject().put("n", s.n).put("url", s.url).put("domain", s.domain).put("kind", s.kind)
                .put("title", s.title).put("snippet", s.snippet).put("state", s.state.name)
                .put("note", s.note).put("quote", s.quote).put("value", s.value ?: JSONObject.NULL)
                .put("cond", s.cond).put("why", s.why)
        }))
        .put("findings", JSONArray(r.findings.map { f ->
            JSONObject().put("claim", f.claim).put("strength", f.strength)
                .put("support", JSONArray(f.support)).put("against", JSONArray(f.against))
        }))
        .put("followUps", JSONArray(r.followUps.map { f -> JSONObject().put("q", f.question).put("a", f.answer) }))

    /**
     * Only id uses getString, so a file without an id throws and list skips that file. Other
     * missing keys fall back to empty strings, false or 0. An unknown state name becomes FAILED,
     * and a NaN value from optDouble becomes null.
     */
    private fun decode(o: JSONObject) = Research(
        id = o.getString("id"), question = o.optString("question"), deep = o.optBoolean("deep"),
        createdAt = o.optLong("createdAt"), keywords = strings(o.optJSONArray("keywords")), engine = o.optString("engine"),
        numeric = o.optBoolean("numeric"), rupiah = o.optBoolean("rupiah"),
        unit = o.optString("unit"), measure = o.optString("measure"), summary = o.optString("summary"),
        suggestions = strings(o.optJSONArray("suggestions")), stopped = o.optBoolean("stopped"),
        sources = objects(o.optJSONArray("sources")).map { s ->
            Source(s.optInt("n"), s.optString("url"), s.optString("domain"), s.optString("kind"),
                s.optString("title"), s.optString("snippet"),
                runCatching { SrcState.valueOf(s.optString("state")) }.getOrDefault(SrcState.FAILED),
                s.optString("note"), s.optString("quote"),
                if (s.isNull("value")) null else s.optDouble("value").takeUnless { it.isNaN() },
                s.optString("cond"), s.optString("why"))
        },
        findings = objects(o.optJSONArray("findings")).map { f ->
            Finding(f.optString("claim"), f.optString("strength"),
                ints(f.optJSONArray("support")), ints(f.optJSONArray("against")))
        },
        followUps = objects(o.optJSONArray("followUps")).map { f -> FollowUp(f.optString("q"), f.optString("a")) })

    companion object {
        /** Batas teks per sumber yang disimpan. */
        const val MAX_TEXT = 30_000

        // Elements are stringified and trimmed, and blanks and the text "null" are dropped. For
        // example, ["a", " ", null] gives ["a"].
        fun strings(a: JSONArray?): List<String> = if (a == null) emptyList() else
            (0 until a.length()).mapNotNull { a.opt(it)?.toString()?.trim()?.takeIf { s -> s.isNotEmpty() && s != "null" } }

        // Surrounding brackets and spaces are stripped before parsing, and non-numeric entries are
        // dropped. For example, ["[3]", "x", 5] gives [3, 5].
        fun ints(a: JSONArray?): List<Int> = if (a == null) emptyList() else
            (0 until a.length()).mapNotNull { a.opt(it)?.toString()?.trim('[', ']', ' ')?.toIntOrNull() }

        // Elements that are not JSON objects are skipped instead of failing the whole decode.
        private fun objects(a: JSONArray?): List<JSONObject> = if (a == null) emptyList() else
            (0 until a.length()).mapNotNull { a.optJSONObject(it) }
    }
}
