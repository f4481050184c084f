package com.calteto.arka.launcher.miniapps.mcp

import android.content.Context
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.io.File
import java.util.UUID

/**
 * Persistence for connected MCP servers. JSON file with tool schemas snapshot,
 * write-temp + rename.
 *
 * Header VALUES (API keys, bearer tokens) are encrypted at rest via [SecretBox].
 */
class McpStore(context: Context) {
    private val file = File(context.filesDir, "arka/mcp.json")

    @Synchronized
    fun load(): List<McpServer> {
        return try {
            // A missing file, unreadable JSON or any malformed entry yields an empty list, never a
            // partial one.
            if (!file.exists()) return emptyList()
            val raw = file.readText()
            val servers = JSONArray(raw).let { a -> (0 until a.length()).map { fromJson(a.getJSONObject(it)) } }
            // Legacy entries kept the header value in plaintext; re-save to encrypt in place.
            if (raw.contains("\"headerValue\"")) save(servers)
            servers
        } catch (_: Exception) {
            emptyList()
        }
    }

    @Synchronized
    fun save(list: List<McpServer>) {
        file.parentFile?.mkdirs()
        val tmp = File(file.path + ".tmp")
        tmp.writeText(JSONArray(list.map(::toJson)).toString())
        // The new JSON is written to a temporary file and then renamed over the old one, so a
        // crash mid-write leaves the previous file whole.
        tmp.renameTo(file)
    }

    /**
     * Reads the file fresh rather than using a caller's list. An unknown id leaves every entry as
     * it was, but a non-empty list is still rewritten.
     */
    fun update(id: String, f: (McpServer) -> McpServer): List<McpServer> {
        val current = load()
        // An empty load has nothing to change; skipping the write keeps a file that failed to load.
        if (current.isEmpty()) return current
        val next = current.map { if (it.id == id) f(it) else it }
        save(next)
        return next
    }

    /**
     * A client with a LIVE token: refreshes first if it is about to expire, and
     * persists the rotated session. A failed refresh flags the server
     * `needsLogin` instead of silently looping on dead credentials.
     */
    fun clientFor(server: McpServer): McpClient {
        val session = server.oauth ?: return server.client()
        // A session that is not near expiry is used as is, with no refresh and no write.
        if (!session.expiresSoon()) return server.client()
        return try {
            val fresh = McpOAuth.refresh(session)
            // The rotated session is persisted before the client is returned, so the next load
            // starts from it.
            update(server.id) { it.copy(oauth = fresh, needsLogin = false) }
            server.copy(oauth = fresh).client()
        } catch (e: OAuthException) {
            update(server.id) { it.copy(needsLogin = true) }
            throw McpException(e.message ?: "Sesi login berakhir. Masuk lagi.")
        }
    }

    /**
     * Run [f] with a live client; on [McpAuthRequired], refresh the session once
     * and retry. A failed refresh flags the server `needsLogin`.
     */
    @Throws(McpException::class)
    fun <T> withClient(server: McpServer, f: (McpClient) -> T): T {
        return try {
            f(clientFor(server))
        } catch (e: McpAuthRequired) {
            // Without a login session a 401 cannot be recovered from here.
            val session = (load().find { it.id == server.id } ?: server).oauth
                ?: throw McpException("Server ini minta login. Hapus lalu pasang lagi dari katalog untuk masuk.")
            // This refresh runs even if clientFor has just refreshed. The retry at the end happens
            // once, so a second McpAuthRequired propagates to the caller.
            val fresh = try {
                McpOAuth.refresh(session)
            } catch (_: OAuthException) {
                update(server.id) { it.copy(needsLogin = true) }
                throw McpException("Sesi login ${server.name} berakhir. Buka server di daftar MCP lalu ketuk Masuk lagi.")
            }
            update(server.id) { it.copy(oauth = fresh, needsLogin = false) }
            f(server.copy(oauth = fresh).client())
        }
    }

    /** Every enabled tool across enabled servers, as (server, tool) pairs. */
    fun activeTools(): List<Pair<McpServer, McpTool>> =
        load().filter { it.enabled }.flatMap { s -> s.tools.filter { it.enabled }.map { s to it } }

    /**
     * Keys and values are trimmed. Blank keys are dropped, and keys that become equal after
     * trimming keep the later value.
     */
    fun newServer(name: String, url: String, headers: Map<String, String>, tools: List<McpTool>, catalogId: String = "") =
        McpServer(
            id = UUID.randomUUID().toString(),
            name = name,
            url = url.trim(),
            headers = headers
                .mapKeys { it.key.trim() }
                .mapValues { it.value.trim() }
                .filterKeys { it.isNotBlank() },
            enabled = true,
            tools = tools,
            catalogId = catalogId,
        )

    private fun toJson(s: McpServer) = JSONObject()
        .put("id", s.id).put("name", s.name).put("url", s.url)
        .put("headers", JSONObject().apply {
            // Only values are sealed. Header names stay readable in the file.
            s.headers.forEach { (k, v) -> put(k, SecretBox.seal(v)) }
        })
        .put("catalogId", s.catalogId).put("needsLogin", s.needsLogin)
        .apply {
            // The whole session is sealed as one string. The key is absent when there is no
            // session.
            s.oauth?.let { put("oauth", SecretBox.seal(oauthJson(it).toString())) }
        }
        .put("enabled", s.enabled)
        .put("tools", JSONArray(s.tools.map { t ->
            JSONObject().put("name", t.name).put("description", t.description)
                .put("enabled", t.enabled).put("alwaysAllow", t.alwaysAllow)
                .put("params", JSONArray(t.params.map { p ->
                    JSONObject().put("name", p.name).put("type", p.type)
                        .put("description", p.description).put("required", p.required)
                }))
        }))

    @Throws(JSONException::class)
    private fun fromJson(o: JSONObject): McpServer {
        val arr = o.optJSONArray("tools") ?: JSONArray()
        // New format: headers map with encrypted values. Legacy: single
        // headerName/headerValue — migrate on read, re-save encrypts.
        val headers = mutableMapOf<String, String>()
        val headersObj = o.optJSONObject("headers")
        if (headersObj != null) {
            for (k in headersObj.keys()) {
                // A value that SecretBox cannot open is dropped rather than failing the load.
                SecretBox.open(headersObj.optString(k))?.let { headers[k] = it }
            }
        }
        val legacyName = o.optString("headerName")
        // A legacy plaintext header replaces an encrypted one of the same name.
        if (legacyName.isNotBlank()) headers[legacyName] = o.optString("headerValue")
        val catalogId = o.optString("catalogId")
        val needsLogin = o.optBoolean("needsLogin", false)
        // An unreadable session loads as null, so the server comes back without a login.
        val oauth = o.optString("oauth").takeIf { it.isNotBlank() }
            ?.let { SecretBox.open(it) }
            ?.let { runCatching { oauthFrom(JSONObject(it)) }.getOrNull() }
        // A missing id or tool name throws, which empties the whole load.
        return McpServer(
            id = o.getString("id"),
            name = o.optString("name"),
            url = o.optString("url"),
            headers = headers,
            enabled = o.optBoolean("enabled", true),
            catalogId = catalogId,
            needsLogin = needsLogin,
            oauth = oauth,
            tools = (0 until arr.length()).map { i ->
                val t = arr.getJSONObject(i)
                val params = t.optJSONArray("params") ?: JSONArray()
                McpTool(
                    name = t.getString("name"),
                    description = t.optString("description"),
                    enabled = t.optBoolean("enabled", true),
                    alwaysAllow = t.optBoolean("alwaysAllow", false),
                    params = (0 until params.length()).map { j ->
                        val p = params.getJSONObject(j)
                        McpParam(
                            name = p.optString("name"),
                            type = p.optString("type"),
                            description = p.optString("description"),
                            required = p.optBoolean("required", false),
                        )
                    },
                )
            },
        )
    }
}

/**
 * Keys must match the ones oauthFrom reads; a renamed key here makes stored sessions fail to load
 * or lose fields.
 */
fun oauthJson(s: OAuthSession) = JSONObject().put("clientId", s.clientId)
    .put("clientSecret", s.clientSecret).put("tokenEndpoint", s.tokenEndpoint)
    .put("accessToken", s.accessToken).put("refreshToken", s.refreshToken)
    .put("expiresAt", s.expiresAt).put("resource", s.resource).put("scope", s.scope)

/**
 * A missing clientId, tokenEndpoint or accessToken throws JSONException. The other fields fall
 * back to an empty string, or to 0 for expiresAt.
 */
fun oauthFrom(o: JSONObject) = OAuthSession(
    clientId = o.getString("clientId"), clientSecret = o.optString("clientSecret"),
    tokenEndpoint = o.getString("tokenEndpoint"), accessToken = o.getString("accessToken"),
    refreshToken = o.optString("refreshToken"), expiresAt = o.optLong("expiresAt"),
    resource = o.optString("resource"), scope = o.optString("scope"),
)
