/*
 * Keeps skills as folders under filesDir/skills and keeps per-skill metadata (source, disabled
 * flag, origin URL) in the "agent_skills" preferences, keyed by the parsed skill name.
 * installBuiltins copies bundled asset folders, create writes a custom SKILL.md, and addFromUrl
 * downloads one over HTTPS through get. all() rebuilds the list by scanning the folders on every
 * call, so find, create, addFromUrl and delete always check the current disk state.
 */
package com.calteto.arka.launcher.miniapps.skills

import android.content.Context
import android.content.SharedPreferences
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

/** Simpan, instal, pasang, lepas skill. Skill = folder di filesDir/skills/<nama>/ berisi SKILL.md (+ scripts/). */
class SkillRepo(private val context: Context) {

    /**
     * Created when the repo is constructed, so later writes under File(root, name) already have a
     * parent folder.
     */
    private val root = File(context.filesDir, "skills").apply { mkdirs() }
    private val prefs: SharedPreferences = context.getSharedPreferences("agent_skills", Context.MODE_PRIVATE)

    /** Pasang skill bawaan dari asset sekali per versi bundel. */
    fun installBuiltins() {
        // A missing key reads as 0, so with BUILTIN_VERSION = 1 a fresh install always copies the
        // assets, and later calls return at once until the constant is raised.
        if (prefs.getInt("builtin_version", 0) == BUILTIN_VERSION) return
        // Hanya entri tanpa titik (folder skill) yang dipasang.
        context.assets.list("skills").orEmpty()
            .filter { !it.contains('.') }
            .forEach { name ->
                // Timpa, bukan lewati.
                File(root, name).deleteRecursively()
                copyAsset("skills/$name", File(root, name))
                // Marking the skill BUILTIN is what makes delete refuse it and addFromUrl reject a
                // download with the same name.
                prefs.edit().putString("source_$name", SkillSource.BUILTIN.name).apply()
            }
        // Saved only after every folder has been copied, so if a copy throws, the next call tries
        // again.
        prefs.edit().putInt("builtin_version", BUILTIN_VERSION).apply()
    }

    /**
     * assets.list returns no children for a file, so that path is streamed to dest. A path with
     * children is a folder and is copied recursively.
     */
    private fun copyAsset(path: String, dest: File) {
        val children = context.assets.list(path).orEmpty()
        if (children.isEmpty()) {
            dest.parentFile?.mkdirs()
            context.assets.open(path).use { input -> dest.outputStream().use { input.copyTo(it) } }
        } else {
            dest.mkdirs()
            children.forEach { copyAsset("$path/$it", File(dest, it)) }
        }
    }

    /** Semua skill terpasang — bawaan + buatan — untuk dikelola pengguna. */
    fun all(): List<Skill> = root.listFiles().orEmpty().filter { it.isDirectory }.mapNotNull { dir ->
        val doc = runCatching { SkillText.parse(File(dir, "SKILL.md").readText()) }.getOrNull()
            ?: return@mapNotNull null
        // A missing or unrecognised stored value falls back to CUSTOM. The result is then sorted
        // by enum order (BUILTIN, URL, CUSTOM) and then by name.
        val source = runCatching { SkillSource.valueOf(prefs.getString("source_${doc.name}", "CUSTOM")!!) }
            .getOrDefault(SkillSource.CUSTOM)
        // The flag is stored inverted as "off_", so a skill with no key is enabled.
        Skill(doc, dir, source, enabled = !prefs.getBoolean("off_${doc.name}", false))
    }.sortedWith(compareBy({ it.source.ordinal }, { it.name }))

    /**
     * Only the query is trimmed. Stored names are compared as they are.
     */
    fun find(name: String): Skill? = all().firstOrNull { it.name == name.trim() }

    fun setEnabled(name: String, on: Boolean) {
        prefs.edit().putBoolean("off_$name", !on).apply()
    }

    /** Buat atau ganti skill buatan sendiri. */
    fun create(doc: SkillDoc, replace: Boolean = false) {
        require(SkillText.isValidName(doc.name)) { "Nama skill tidak valid." }
        val existing = find(doc.name)
        // Replacing is allowed only over a CUSTOM skill and only when replace is true. Built-in
        // and URL skills are never overwritten here.
        require(existing == null || (replace && existing.source == SkillSource.CUSTOM)) {
            "Skill \"${doc.name}\" sudah ada."
        }
        // The folder is not cleared first, so files other than SKILL.md, such as scripts/, stay in
        // place on a replace.
        val dir = File(root, doc.name).apply { mkdirs() }
        File(dir, "SKILL.md").writeText(SkillText.format(doc))
        prefs.edit().putString("source_${doc.name}", SkillSource.CUSTOM.name).apply()
    }

    /** Instal skill dari URL folder skill (berisi SKILL.md). Unduh SKILL.md plus
     *  scripts/index.html bila skill memakai run_js. Mengembalikan nama skill terpasang. */
    fun addFromUrl(url: String): String {
        val base = SkillText.baseUrl(url)
        require(base.startsWith("https://", ignoreCase = true)) { "Alamat harus diawali https://" }

        val doc = SkillText.parse(get("$base/SKILL.md"))
        val existing = find(doc.name)
        // An existing URL or custom skill with the same name is replaced without asking.
        require(existing == null || existing.source != SkillSource.BUILTIN) {
            "Skill \"${doc.name}\" sudah ada sebagai skill bawaan."
        }

        // The old folder is wiped so that stale scripts from a previous install do not remain.
        val dir = File(root, doc.name).apply { deleteRecursively(); mkdirs() }
        File(dir, "SKILL.md").writeText(SkillText.format(doc))

        if (SkillText.usesJs(doc)) {
            // A failure here propagates, unlike the per-script fetches below, which are each
            // wrapped in runCatching.
            val index = get("$base/scripts/index.html")
            File(dir, "scripts").mkdirs()
            File(dir, "scripts/index.html").writeText(index)
            // Ikut unduh script lokal yang dirujuk index.html; kegagalan per file diabaikan.
            Regex("""<script[^>]+src=["'](?!https?:)([\w./-]+\.js)["']""")
                .findAll(index)
                .map { it.groupValues[1].removePrefix("./") }
                .filterNot { it.contains("..") }
                .forEach { rel -> runCatching { File(dir, "scripts/$rel").apply { parentFile?.mkdirs() }.writeText(get("$base/scripts/$rel")) } }
        }

        // The base URL is stored so that urlOf can report where the skill came from.
        prefs.edit().putString("source_${doc.name}", SkillSource.URL.name).putString("url_${doc.name}", base).apply()
        return doc.name
    }

    /** Alamat asal skill yang dipasang dari URL — null bila bawaan/buatan sendiri. */
    fun urlOf(name: String): String? = prefs.getString("url_$name", null)

    fun delete(name: String) {
        // An unknown name returns without doing anything.
        val skill = find(name) ?: return
        require(skill.source != SkillSource.BUILTIN) { "Skill bawaan tidak bisa dihapus; matikan saja." }
        skill.dir.deleteRecursively()
        prefs.edit().remove("source_$name").remove("off_$name").remove("url_$name").apply()
    }

    private fun get(url: String): String {
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.connectTimeout = 15_000
        conn.readTimeout = 20_000
        try {
            // A non-2xx status throws IllegalStateException through error().
            if (conn.responseCode !in 200..299) error("Gagal mengunduh $url (HTTP ${conn.responseCode}).")
            // The body is cut off at 1,000,000 bytes and decoded as UTF-8.
            return conn.inputStream.use { it.readNBytes(1_000_000) }.toString(Charsets.UTF_8)
        } finally {
            conn.disconnect()
        }
    }

    companion object {
        /** Naikkan setiap kali bundel bawaan berubah — memaksa aset dipasang ulang ke pengguna lama. */
        const val BUILTIN_VERSION = 1
    }
}
