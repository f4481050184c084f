/*
 * Keeps two independent stores: the template library as a JSON array file, and the last form
 * values as one preferences entry per template id. load and save read and write the file through
 * fromJson and toJson, which must stay field-for-field in step. lastValues, saveValues and
 * forgetValues never touch the library file.
 */
package com.calteto.arka.launcher.miniapps.promptlab

import android.content.Context
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/**
 * Persists user templates as one JSON file in app-private storage.
 *
 * Saves go through a temp file that is then renamed over the library.
 */
class TemplateStore(context: Context) {

    private val file = File(context.filesDir, "arka/prompt_templates.json")

    // Last submitted form values, kept per template id apart from the
    // library file.
    private val values = context.getSharedPreferences("prompt_lab_values", Context.MODE_PRIVATE)

    fun load(): List<PromptTemplate> {
        if (!file.exists()) {
            val builtins = BuiltInTemplates.ALL
            // Only a missing file is seeded; a later parse failure falls back to the built-ins
            // without rewriting the file.
            save(builtins)            // write the built-ins once, then own them on disk
            return builtins
        }
        return try {
            val array = JSONArray(file.readText())
            (0 until array.length()).map { fromJson(array.getJSONObject(it)) }
        } catch (e: Exception) {
            // A malformed entry, such as one missing "id" or "body", also throws here, so one bad
            // template makes the whole library read as the built-ins.
            BuiltInTemplates.ALL
        }
    }

    /**
     * The values last submitted for this template.
     *
     * Paragraphs are excluded.
     */
    fun lastValues(t: PromptTemplate): Map<String, String> {
        // Any parse error, including a stored value that is not a string, yields an empty map
        // rather than a partial one.
        return runCatching {
            val raw = values.getString(t.id, null) ?: return emptyMap()
            val obj = org.json.JSONObject(raw)
            // Keys stored for params no longer in the template are ignored.
            t.params
                .filter { it.type != ParamType.PARAGRAPH && obj.has(it.key) }
                .associate { it.key to obj.getString(it.key) }
        }.getOrDefault(emptyMap())
    }

    fun saveValues(t: PromptTemplate, v: Map<String, String>) {
        // Paragraphs and blank values are not stored.
        val kept = t.params
            .filter { it.type != ParamType.PARAGRAPH }
            .mapNotNull { p -> v[p.key]?.takeIf(String::isNotBlank)?.let { p.key to it } }
        // Replaces the whole entry for this id, so a value blanked on the next submit is forgotten
        // rather than kept.
        values.edit()
            .putString(t.id, JSONObject(kept.toMap()).toString())
            .apply()
    }

    /** Clear the memory for one template. Paragraphs were never stored. */
    fun forgetValues(id: String) {
        values.edit().remove(id).apply()
    }

    fun save(list: List<PromptTemplate>) {
        file.parentFile?.mkdirs()
        // The temp file sits beside the library, e.g. "prompt_templates.json.tmp", in the same
        // directory.
        val tmp = File(file.path + ".tmp")
        tmp.writeText(JSONArray(list.map { toJson(it) }).toString())
        tmp.renameTo(file)
    }

    private fun toJson(t: PromptTemplate): JSONObject = JSONObject()
        .put("id", t.id)
        .put("title", t.title)
        .put("description", t.description)
        .put("body", t.body)
        .put("temperature", t.temperature.toDouble())
        .put("maxTokens", t.maxTokens)
        .put("lastUsed", t.lastUsed)
        .put("params", JSONArray(t.params.map { p ->
            JSONObject()
                .put("key", p.key)
                .put("label", p.label)
                .put("type", p.type.name)
                .put("options", JSONArray(p.options))
                .put("required", p.required)
        }))

    private fun fromJson(o: JSONObject): PromptTemplate {
        val params = o.optJSONArray("params") ?: JSONArray()
        val specs = (0 until params.length()).map { i ->
            val p = params.getJSONObject(i)
            val opts = p.optJSONArray("options") ?: JSONArray()
            ParamSpec(
                key = p.getString("key"),
                label = p.optString("label", p.getString("key")),
                type = runCatching { ParamType.valueOf(p.optString("type")) }
                    .getOrDefault(ParamType.TEXT),
                options = (0 until opts.length()).map { opts.optString(it) },
                required = p.optBoolean("required", true),
            )
        }
        // Required; a missing body throws, which load catches.
        val body = o.getString("body")
        return PromptTemplate(
            id = o.getString("id"),
            title = o.optString("title"),
            description = o.optString("description"),
            body = body,
            params = TemplateEngine.sync(body, specs),
            temperature = o.optDouble("temperature", 0.6).toFloat(),
            maxTokens = o.optInt("maxTokens", 512),
            lastUsed = o.optLong("lastUsed", 0L),
        )
    }
}
