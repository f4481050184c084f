package com.calteto.arka

import android.content.Context
import android.util.Log
import java.io.File
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

private const val TAG = "ArkaStore"

/**
 * Arka's persistent memory: personal facts about the manager and the
 * manager's own to-do list.
 *
 * Everything lives in one JSON file in the app's internal files directory:
 *      files/arka/data.json
 *
 * Every handled command re-reads the file ([refresh] compares last-modified
 * times), so edits made outside the app take effect without reopening it.
 * Writes go through a temp file + rename so a crash can't leave a
 * half-written, unparseable file.
 */
class ArkaStore(context: Context) {

    private val file = File(context.filesDir, "arka/data.json")

    private val lock = Any()
    private val facts = mutableListOf<ArkaFact>()
    private val todos = mutableListOf<ArkaTodo>()

    // -2 = never loaded, -1 = file absent, otherwise the file's mtime.
    private var loadedStamp = -2L

    init {
        refresh()
    }

    // ----- Facts -----

    fun facts(): List<ArkaFact> = synchronized(lock) {
        refresh()
        // Returns a copy, so callers never see later changes or modify the store.
        facts.toList()
    }

    /**
     * Store a fact. Re-remembering identical text (ignoring case) doesn't
     * duplicate it; the existing fact is returned instead.
     * A blank category falls back to "umum".
     */
    fun remember(text: String, category: String): ArkaFact = synchronized(lock) {
        refresh()
        val clean = text.trim()
        // The existing fact is returned unchanged, even if a different category was passed.
        facts.firstOrNull { it.text.equals(clean, ignoreCase = true) }?.let { return it }
        val fact = ArkaFact(
            id = newId(),
            text = clean,
            category = category.ifBlank { "umum" },
            createdAt = now()
        )
        facts.add(fact)
        save()
        return fact
    }

    fun recall(query: String): List<ArkaFact> = synchronized(lock) {
        refresh()
        val q = query.trim().lowercase()
        if (q.isEmpty()) return facts.toList()
        // Besides the whole query, also match on any individual word in it
        // longer than two characters.
        val words = q.split(Regex("\\s+")).filter { it.length > 2 }
        facts.filter { f ->
            val t = f.text.lowercase()
            t.contains(q) || words.any { t.contains(it) }
        }
    }

    fun forget(ref: String): ArkaFact? = synchronized(lock) {
        refresh()
        resolve(facts, ref) { it.text }?.also {
            facts.remove(it)
            save()
        }
    }

    // ----- Todos -----

    fun todos(): List<ArkaTodo> = synchronized(lock) {
        refresh()
        todos.toList()
    }

    fun addTodo(text: String, due: String): ArkaTodo = synchronized(lock) {
        refresh()
        val todo = ArkaTodo(newId(), text.trim(), due.trim(), done = false, createdAt = now())
        todos.add(todo)
        save()
        return todo
    }

    fun setTodoDone(ref: String, done: Boolean): ArkaTodo? = synchronized(lock) {
        refresh()
        val found = resolve(todos, ref) { it.text } ?: return null
        val updated = found.copy(done = done)
        todos[todos.indexOf(found)] = updated
        save()
        updated
    }

    fun deleteTodo(ref: String): ArkaTodo? = synchronized(lock) {
        refresh()
        resolve(todos, ref) { it.text }?.also {
            todos.remove(it)
            save()
        }
    }

    fun findFact(ref: String): ArkaFact? = synchronized(lock) {
        refresh()
        resolve(facts, ref) { it.text }
    }

    fun findTodo(ref: String): ArkaTodo? = synchronized(lock) {
        refresh()
        resolve(todos, ref) { it.text }
    }

    /**
     * Resolve a user/model-given reference — a 1-based list number, an id,
     * or descriptive text — to an item. Text is tried as an exact
     * (case-insensitive) match first, then as a substring either way.
     */
    private fun <T> resolve(items: List<T>, ref: String, text: (T) -> String): T? {
        val r = ref.trim()
        if (r.isEmpty()) return null
        // A number is taken as a 1-based position first, so "2" picks the second item even if some
        // item's text contains "2". Out-of-range numbers fall through to the id and text checks.
        r.toIntOrNull()?.let { n -> if (n in 1..items.size) return items[n - 1] }
        items.firstOrNull { (it as? ArkaFact)?.id == r || (it as? ArkaTodo)?.id == r }
            ?.let { return it }
        val rl = r.lowercase()
        items.firstOrNull { text(it).equals(r, true) }?.let { return it }
        return items.firstOrNull { text(it).lowercase().contains(rl) }
            ?: items.firstOrNull { rl.contains(text(it).lowercase()) }
    }

    // ----- Persistence & refresh -----

    /**
     * Reloads the in-memory lists if the file changed on disk since the last
     * load or save. Callers hold [lock].
     */
    private fun refresh() {
        val stamp = if (file.exists()) file.lastModified() else -1L
        // Equal stamps mean nothing changed since the last load or save, so the in-memory lists
        // are kept.
        if (stamp == loadedStamp) return
        // Lists are cleared before loading, so a corrupt file leaves only the items parsed before
        // the error.
        facts.clear()
        todos.clear()
        load()
        loadedStamp = stamp
    }

    private fun load() {
        // Re-entrant: callers already hold lock, and the init path does not.
        synchronized(lock) {
            if (!file.exists()) return
            try {
                val root = JSONObject(file.readText())
                root.optJSONArray("facts")?.let { arr ->
                    for (i in 0 until arr.length()) {
                        val o = arr.getJSONObject(i)
                        facts.add(
                            ArkaFact(
                                id = o.optString("id", newId()),
                                text = o.optString("text"),
                                category = o.optString("category", "umum"),
                                createdAt = o.optString("created_at")
                            )
                        )
                    }
                }
                root.optJSONArray("todos")?.let { arr ->
                    for (i in 0 until arr.length()) {
                        val o = arr.getJSONObject(i)
                        todos.add(
                            ArkaTodo(
                                id = o.optString("id", newId()),
                                text = o.optString("text"),
                                due = o.optString("due"),
                                done = o.optBoolean("done"),
                                createdAt = o.optString("created_at")
                            )
                        )
                    }
                }
            } catch (e: Exception) {
                // A corrupt file must not crash the app: keep whatever
                // loaded, keep a copy of the file and log it.
                Log.e(TAG, "Failed to load ${file.absolutePath}", e)
                runCatching { file.copyTo(File(file.parentFile, "data.json.bad"), overwrite = true) }
                    .onFailure { Log.e(TAG, "Failed to copy ${file.absolutePath}", it) }
            }
        }
    }

    private fun save() {
        try {
            val root = JSONObject()
            val factsArr = JSONArray()
            for (f in facts) {
                factsArr.put(
                    JSONObject()
                        .put("id", f.id)
                        .put("text", f.text)
                        .put("category", f.category)
                        .put("created_at", f.createdAt)
                )
            }
            root.put("facts", factsArr)
            val todosArr = JSONArray()
            for (t in todos) {
                todosArr.put(
                    JSONObject()
                        .put("id", t.id)
                        .put("text", t.text)
                        .put("due", t.due)
                        .put("done", t.done)
                        .put("created_at", t.createdAt)
                )
            }
            root.put("todos", todosArr)

            file.parentFile?.mkdirs()
            val tmp = File(file.parentFile, "data.json.tmp")
            tmp.writeText(root.toString(2))
            // renameTo can fail on some filesystems when the target exists. In that case the file
            // is written directly, without the atomic guarantee.
            if (!tmp.renameTo(file)) {
                file.writeText(root.toString(2))
                tmp.delete()
            }
            // Recording our own write's mtime keeps the next refresh from re-reading what was just
            // saved.
            loadedStamp = file.lastModified()
        } catch (e: Exception) {
            Log.e(TAG, "Failed to save ${file.absolutePath}", e)
        }
    }

    /**
     * The id is the first 8 hex characters of a random UUID.
     */
    private fun newId() = UUID.randomUUID().toString().substring(0, 8)

    private fun now() =
        LocalDateTime.now().format(DateTimeFormatter.ISO_LOCAL_DATE_TIME)
}
