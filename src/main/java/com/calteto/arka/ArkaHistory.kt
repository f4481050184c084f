/*
 * Keeps the conversation messages, a running summary with the id it covers, and the active widgets
 * in memory, and mirrors all of them to one JSON file under the app's files directory. The
 * constructor loads the file once. Each mutator replaces a field and rewrites the whole file, and
 * the mutators are synchronized on the instance. summaryUpToId splits the messages: ids at or
 * below it are represented by the summary text, and replayable and unsummarized return only later
 * ones. clear copies the file to a backup before wiping everything.
 */
package com.calteto.arka

import android.content.Context
import android.util.Log
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

private const val TAG = "ArkaHistory"
/**
 * Only the newest 300 messages are persisted; setMessages drops older ones.
 */
private const val MAX_STORED = 300

/** Riwayat percakapan Arka, disimpan sebagai JSON. Pesan yang sudah diringkas tetap disimpan di
  * berkas, tetapi tidak diputar ulang. Berkas cadangan disimpan setiap kali percakapan direset. */
class ArkaHistory(context: Context) {
    private val file = File(context.filesDir, "arka/history.json")
    private val backup = File(context.filesDir, "arka/history.backup.json")

    var messages: List<ArkaMessage> = emptyList()
        private set
    var summary: String = ""
        private set
    var summaryUpToId: Long = -1L
        private set

    /** Widget Arka yang masih aktif (maks 6), ikut disimpan ke berkas. */
    var widgets: List<ArkaWidget> = emptyList()
        private set

    init { load() }

    @Synchronized
    fun setWidgets(list: List<ArkaWidget>) {
        widgets = list.take(MAX_WIDGETS)
        save()
    }

    /**
     * Messages and widgets share one id sequence. With message ids up to 41 and widget ids up to
     * 57, the next id is 58; with nothing stored, it is 0.
     */
    val nextId: Long get() = (messages.maxOfOrNull { it.id } ?: -1L)
        .coerceAtLeast(widgets.maxOfOrNull { it.id } ?: -1L) + 1

    /** Pesan setelah ringkasan yang diputar ulang: percakapan bertulisan dan kartu alat yang punya jejak. */
    fun replayable(): List<ArkaMessage> = messages.filter { m ->
        if (m.id <= summaryUpToId) return@filter false
        when (m.role) {
            ArkaRole.USER -> m.text.isNotBlank()
            ArkaRole.ARKA -> m.text.isNotBlank()
            // Kartu alat tanpa jejak dibuang; yang punya jejak tetap diputar.
            ArkaRole.TOOL -> m.trace.isNotEmpty()
            else -> false
        }
    }

    /** Teks percakapan yang belum masuk ringkasan. */
    fun unsummarized(): List<ArkaMessage> =
        messages.filter { it.id > summaryUpToId && (it.role == ArkaRole.USER || it.role == ArkaRole.ARKA) && it.text.isNotBlank() }

    @Synchronized
    fun setMessages(list: List<ArkaMessage>) {
        // Given 305 messages, the first five in list order are dropped.
        messages = list.takeLast(MAX_STORED)
        save()
    }

    @Synchronized
    fun applySummary(newSummary: String, upToId: Long) {
        summary = newSummary.trim()
        summaryUpToId = upToId
        save()
    }

    /** Cadangkan dulu, lalu kosongkan seluruh konteks dan ringkasan. */
    @Synchronized
    fun clear() {
        // The backup is overwritten on each clear, so it holds only the state from just before the
        // most recent reset.
        if (file.exists()) file.copyTo(backup, overwrite = true)
        messages = emptyList()
        widgets = emptyList()
        summary = ""
        summaryUpToId = -1L
        save()
    }

    private fun load() {
        if (!file.exists()) return
        try {
            val o = JSONObject(file.readText())
            summary = o.optString("summary")
            summaryUpToId = o.optLong("summary_up_to", -1L)
            val warr = o.optJSONArray("widgets")
            // A widget entry that fails to parse is skipped without affecting the rest.
            widgets = if (warr == null) emptyList() else (0 until warr.length()).mapNotNull {
                runCatching { WidgetJson.fromJson(warr.getJSONObject(it)) }.getOrNull()
            }
            val arr = o.optJSONArray("messages") ?: JSONArray()
            messages = (0 until arr.length()).mapNotNull {
                val m = arr.getJSONObject(it)
                // An unknown role drops just that message. A missing id, however, makes getLong
                // throw, and the catch below only logs, so fields already assigned keep their
                // loaded values and messages stays empty.
                val role = runCatching { ArkaRole.valueOf(m.getString("role")) }.getOrNull() ?: return@mapNotNull null
                ArkaMessage(
                    id = m.getLong("id"),
                    role = role,
                    text = m.optString("text"),
                    ok = m.optBoolean("ok", true),
                    trace = m.optString("trace"),
                )
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to load history", e)
        }
    }

    private fun save() {
        try {
            val arr = JSONArray()
            messages.forEach { m ->
                val o = JSONObject().put("id", m.id).put("role", m.role.name)
                    .put("text", m.text).put("ok", m.ok)
                // trace is written only when present; load reads it back with optString, which
                // yields an empty string when the key is absent.
                if (m.trace.isNotEmpty()) o.put("trace", m.trace)
                arr.put(o)
            }
            val o = JSONObject().put("summary", summary).put("summary_up_to", summaryUpToId)
                .put("messages", arr)
            o.put("widgets", JSONArray(widgets.map { WidgetJson.toJson(it) }))
            file.parentFile?.mkdirs()
            // Writing to a temporary file and then renaming avoids leaving a half-written
            // history.json. If the rename fails, the file is written directly and the temporary
            // file is removed.
            val tmp = File(file.parentFile, "history.json.tmp")
            tmp.writeText(o.toString())
            if (!tmp.renameTo(file)) {
                file.writeText(o.toString())
                tmp.delete()
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to save history", e)
        }
    }
}
