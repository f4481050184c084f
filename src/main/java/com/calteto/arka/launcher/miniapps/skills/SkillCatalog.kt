/*
 * Builds the skill catalog from a GitHub repository. It lists the branch's recursive git tree,
 * keeps the SKILL.md paths under skills/built-in or skills/featured, then downloads and parses
 * each file concurrently on the IO dispatcher. Skills that fail to load are dropped, but a failed
 * tree request propagates. Results come sorted with featured ones first, then by name.
 */
package com.calteto.arka.launcher.miniapps.skills

import java.net.HttpURLConnection
import java.net.URL
import java.net.UnknownHostException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import org.json.JSONObject

/** Ambil daftar skill bawaan dari repo resmi (Built-in + Featured). */
object SkillCatalog {
    private const val REPO = "google-ai-edge/gallery"
    private const val BRANCH = "main"
    /**
     * Group 1 is the kind and group 2 the slug, so "skills/featured/foo-bar/SKILL.md" yields
     * ("featured", "foo-bar").
     */
    private val PATH = Regex("^skills/(built-in|featured)/([\\w-]+)/SKILL\\.md$")

    suspend fun load(): List<CatalogSkill> = coroutineScope {
        val tree = JSONObject(get("https://api.github.com/repos/$REPO/git/trees/$BRANCH?recursive=1"))
            .optJSONArray("tree") ?: return@coroutineScope emptyList()
        val paths = (0 until tree.length()).mapNotNull { i ->
            PATH.find(tree.optJSONObject(i)?.optString("path") ?: "")
        }
        paths.map { it.groupValues[1] to it.groupValues[2] }.map { (kind, slug) ->
            async(Dispatchers.IO) {
                // Turning a failure into null keeps one bad skill from cancelling its sibling
                // coroutines in the scope.
                runCatching {
                    val base = "https://raw.githubusercontent.com/$REPO/$BRANCH/skills/$kind/$slug"
                    val doc = SkillText.parse(get("$base/SKILL.md"))
                    CatalogSkill(doc.name, doc.description, base, if (kind == "featured") "Pilihan" else "Bawaan Gallery",
                        usesJs = SkillText.usesJs(doc), examples = SkillText.examples(doc).take(2))
                }.getOrNull()
            }
        }.awaitAll().filterNotNull().sortedWith(compareBy({ it.group != "Pilihan" }, { it.name }))
    }

    /**
     * Throws IllegalStateException with a user-facing message, and always disconnects afterwards.
     */
    private fun get(url: String): String {
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.connectTimeout = 15000; conn.readTimeout = 20000; conn.setRequestProperty("User-Agent", "ARKA-Home")
        try {
            // Checked before the generic range so rate limiting gets its own message.
            if (conn.responseCode == 403) error("GitHub membatasi permintaan sementara. Coba lagi beberapa menit lagi.")
            if (conn.responseCode !in 200..299) error("Katalog tidak bisa dibuka (HTTP ${conn.responseCode}).")
            // Bodies longer than 2,000,000 bytes are silently truncated.
            return conn.inputStream.use { it.readNBytes(2_000_000) }.toString(Charsets.UTF_8)
        } catch (e: UnknownHostException) {
            error("Tidak ada internet untuk membuka katalog.")
        } finally { conn.disconnect() }
    }
}
