/*
 * Offers a fixed built-in list of MCP servers and a live search against the public MCP registry.
 * `search` builds the query URL and fetches it with `get`. It then reads the `servers` array,
 * converts each entry's `server` object with `parse`, and keeps only the first result per id.
 * `parse` picks the first `streamable-http` remote and derives its header specs and URL variables
 * from the registry metadata. `get` makes a blocking HTTP request, so `search` should not run on a
 * UI thread.
 */
package com.calteto.arka.launcher.miniapps.mcp

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.net.UnknownHostException
import org.json.JSONObject

/**
 * Katalog server MCP: daftar kurasi [PICKS] yang disematkan tangan, dan
 * pencarian di registry MCP resmi ([REGISTRY]) yang entri-entrinya
 * diterjemahkan ke [CatalogServer].
 *
 * Hanya entri ber-`remotes` `streamable-http` dengan URL http(s) yang dipakai.
 */
object McpCatalog {

    /** Registry resmi. Data publik; tanpa akun. */
    private const val REGISTRY = "https://registry.modelcontextprotocol.io/v0/servers"

    /** Server kurasi bawaan; tersedia tanpa jaringan. */
    val PICKS: List<CatalogServer> = listOf(
        CatalogServer("arka.deepwiki", "DeepWiki", "Tanya isi dan cara kerja repo GitHub publik mana pun.",
            "https://mcp.deepwiki.com/mcp", curated = true, category = "Kode"),
        CatalogServer("arka.context7", "Context7", "Dokumentasi library dan framework terbaru untuk menulis kode.",
            "https://mcp.context7.com/mcp",
            headers = listOf(HeaderSpec("CONTEXT7_API_KEY", "API key dari context7.com (opsional; menaikkan batas pemakaian)", required = false, secret = true)),
            curated = true, category = "Kode"),
        CatalogServer("arka.github", "GitHub", "Issue, pull request, dan repo milikmu.",
            "https://api.githubcopilot.com/mcp/",
            headers = listOf(HeaderSpec("Authorization", "Personal access token GitHub (github.com/settings/tokens)", required = true, secret = true, prefix = "Bearer ")),
            website = "https://github.com/settings/tokens", curated = true, category = "Kode"),
        CatalogServer("arka.gitmcp", "GitMCP", "Dokumentasi repo GitHub apa pun lewat gitmcp.io.",
            "https://gitmcp.io/docs", curated = true, category = "Kode"),
        CatalogServer("arka.huggingface", "Hugging Face", "Cari model, dataset, Space, dan paper AI.",
            "https://huggingface.co/mcp",
            headers = listOf(HeaderSpec("Authorization", "Token Hugging Face hf_… (opsional)", required = false, secret = true, prefix = "Bearer ")),
            curated = true, category = "AI"),
        CatalogServer("arka.exa", "Exa Search", "Pencarian web dan konten untuk riset.",
            "https://mcp.exa.ai/mcp", curated = true, category = "Web"),
        CatalogServer("arka.mslearn", "Microsoft Learn", "Dokumentasi resmi Microsoft: Azure, .NET, Windows, Office.",
            "https://learn.microsoft.com/api/mcp", curated = true, category = "Dokumentasi"),
        CatalogServer("arka.aws", "AWS Knowledge", "Dokumentasi, panduan, dan API AWS.",
            "https://knowledge-mcp.global.api.aws", curated = true, category = "Dokumentasi"),
        CatalogServer("arka.cloudflare", "Cloudflare Docs", "Dokumentasi Cloudflare (Workers, DNS, keamanan).",
            "https://docs.mcp.cloudflare.com/mcp", curated = true, category = "Dokumentasi"),
        CatalogServer("arka.notion", "Notion", "Cari dan baca halaman serta database Notion-mu.",
            "https://mcp.notion.com/mcp", website = "https://notion.so", curated = true, oauth = true, category = "Kerja"),
        CatalogServer("arka.linear", "Linear", "Issue, proyek, dan siklus di Linear.",
            "https://mcp.linear.app/mcp", website = "https://linear.app", curated = true, oauth = true, category = "Kerja"),
        CatalogServer("arka.atlassian", "Atlassian", "Jira dan Confluence (Atlassian Cloud).",
            "https://mcp.atlassian.com/v1/mcp", website = "https://atlassian.com", curated = true, oauth = true, category = "Kerja"),
        CatalogServer("arka.sentry", "Sentry", "Error dan issue aplikasi di Sentry.",
            "https://mcp.sentry.dev/mcp", website = "https://sentry.io", curated = true, oauth = true, category = "Kode"),
        CatalogServer("arka.canva", "Canva", "Desain Canva milikmu.",
            "https://mcp.canva.com/mcp", website = "https://canva.com", curated = true, oauth = true, category = "Kerja"),
    )

    /** Cari server di registry. */
    fun search(query: String, limit: Int = 40): List<CatalogServer> {
        // The query is trimmed and URL-encoded so spaces or `&` cannot break the query string;
        // `limit` is inserted unchanged and `version=latest` is always requested.
        val url = "$REGISTRY?search=${URLEncoder.encode(query.trim(), "UTF-8")}&version=latest&limit=$limit"
        // A body that is not a JSON object makes this constructor throw JSONException, which is
        // not caught here and reaches the caller.
        val root = JSONObject(get(url))
        // A response without a `servers` array gives an empty result instead of an error.
        val arr = root.optJSONArray("servers") ?: return emptyList()
        return buildList {
            // Deduplikasi per id; entri pertama yang dipertahankan.
            val seen = LinkedHashMap<String, CatalogServer>()
            for (i in 0 until arr.length()) {
                // Items that are not objects, or that lack a `server` object, are skipped.
                val entry = arr.optJSONObject(i)?.optJSONObject("server") ?: continue
                // Entries that `parse` rejects are dropped, and `putIfAbsent` keeps the first
                // entry per id. Because the map is a LinkedHashMap, the result keeps the
                // registry's order.
                parse(entry)?.let { seen.putIfAbsent(it.id, it) }
            }
            addAll(seen.values)
        }
    }

    /**
     * Terjemahkan satu entri registry ke [CatalogServer]. Null kalau server itu
     * tak punya remote `streamable-http` dengan URL http(s).
     * Kategori tidak diambil dari registry.
     */
    fun parse(s: JSONObject): CatalogServer? {
        val remotes = s.optJSONArray("remotes") ?: return null
        // Only the first remote typed `streamable-http` is used, even if several exist; remotes of
        // other types are ignored.
        val remote = (0 until remotes.length()).mapNotNull { remotes.optJSONObject(it) }
            .firstOrNull { it.optString("type") == "streamable-http" } ?: return null
        val url = remote.optString("url")
        // `optString` returns an empty string when `url` is absent, so a missing URL is rejected
        // along with non-http schemes.
        if (!url.startsWith("http")) return null

        // Any header whose name is Authorization or contains "key" or "token" is marked secret
        // regardless of `isSecret`. For example, `X-Api-Key` becomes secret, and Authorization
        // described as "Bearer token" gets the prefix "Bearer ".
        fun spec(o: JSONObject): HeaderSpec {
            val name = o.optString("name"); val desc = o.optString("description")
            return HeaderSpec(
                name = name, description = desc, required = o.optBoolean("isRequired", false),
                secret = o.optBoolean("isSecret", false) || name.equals("Authorization", true)
                    || name.contains("key", true) || name.contains("token", true),
                default = o.optString("default"),
                // Awalan "Bearer " hanya untuk Authorization yang deskripsinya menyebut bearer.
                prefix = if (name.equals("Authorization", true) && desc.contains("bearer", true)) "Bearer " else "",
            )
        }
        // A missing `headers` array gives an empty list, and items that are not objects are
        // dropped.
        val headers = remote.optJSONArray("headers")?.let { a ->
            (0 until a.length()).mapNotNull { a.optJSONObject(it) }.map(::spec)
        }.orEmpty()
        val vars = remote.optJSONObject("variables")?.let { v ->
            v.keys().asSequence().map { key ->
                val body = v.optJSONObject(key)
                if (body != null) {
                    // A variable with no `isRequired` field is treated as required, unlike
                    // headers, which default to optional.
                    UrlVar(key, body.optString("description"), body.optBoolean("isRequired", true), body.optString("default"))
                } else {
                    // A variable whose value is not an object still becomes a required variable
                    // with an empty description.
                    UrlVar(key, "", true)
                }
            }.toList()
        }.orEmpty()

        // The registry `name` becomes the id. Entries missing a name all get an empty id, so
        // `search` keeps only the first of them.
        val id = s.optString("name")
        // If there is no title, one is built from the name. For example, `io.example/weather-api`
        // becomes "Weather api". Category and `curated` keep their defaults.
        return CatalogServer(
            id = id,
            title = s.optString("title").ifBlank { id.substringAfterLast('/').replace('-', ' ').replaceFirstChar(Char::uppercaseChar) },
            description = s.optString("description"),
            url = url,
            headers = headers,
            vars = vars,
            website = s.optString("websiteUrl"),
        )
    }

    private fun get(url: String): String {
        val conn = URL(url).openConnection() as HttpURLConnection
        // Connecting may take up to 15 s and each read up to 20 s. A timeout exception is not
        // caught below and propagates as is.
        conn.connectTimeout = 15_000; conn.readTimeout = 20_000
        conn.setRequestProperty("Accept", "application/json")
        try {
            // Reading `responseCode` sends the request, and any non-2xx status throws before the
            // body is read.
            if (conn.responseCode !in 200..299) {
                throw McpException("Registry MCP membalas HTTP ${conn.responseCode}.")
            }
            // At most 4,000,000 bytes are read and decoded as UTF-8; anything longer is cut off at
            // that length.
            return conn.inputStream.use { it.readNBytes(4_000_000).toString(Charsets.UTF_8) }
        } catch (e: UnknownHostException) {
            // Only a failed host lookup is turned into a no-internet message; other IO errors
            // propagate unchanged.
            throw McpException("Tidak ada internet untuk membuka katalog.")
        } finally {
            // The connection is released on success and on every thrown exception.
            conn.disconnect()
        }
    }
}
