/*
 * Stand-in for remote MCP servers (streamable HTTP, JSON-RPC 2.0) and the sign-in service of one of them, played at
 * [McpServers.HOST] (and at the host of the catalog's curated Context7). `/mcp` is open, with the tools `add` (a + b) and `word_stats` (words, letters and sentences of a
 * text, as JSON); `/secure/mcp` wants `Authorization: Bearer …` and has `reverse` (the text backwards). Each session
 * starts with `initialize` (its `Mcp-Session-Id` rides on later requests); `tools/call` answers as SSE, the rest as
 * JSON. The sign-in: protected-resource and authorization-server metadata, dynamic registration, `/authorize` that
 * grants at once and redirects to the client's redirect URI with a code, `/token` for the code (PKCE S256) and for a
 * refresh token. Everything lives in memory.
 */
package loopback

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler
import java.net.URLDecoder
import java.net.URLEncoder
import java.security.MessageDigest
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject

object McpServers : HttpHandler {
    const val HOST = "mcp.example.com"
    private const val BASE = "https://$HOST"
    private val sessions = ConcurrentHashMap.newKeySet<String>()
    private val clients = ConcurrentHashMap<String, String>()          // client_id → redirect URI
    private val codes = ConcurrentHashMap<String, Map<String, String>>() // code → the authorize request
    private val refreshes = ConcurrentHashMap<String, String>()        // refresh token → its access token

    override fun handle(ex: HttpExchange) {
        val form = { s: String? -> s.orEmpty().split('&').filter { '=' in it }.associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") } }
        val json = { o: JSONObject -> ex.reply(200, o.toString(), "application/json") }
        when (ex.path) {
            "/mcp" -> rpc(ex, secure = false)
            "/secure/mcp" -> rpc(ex, secure = true)
            "/.well-known/oauth-protected-resource/secure/mcp" -> json(
                JSONObject().put("resource", "$BASE/secure/mcp").put("authorization_servers", JSONArray().put(BASE))
                    .put("scopes_supported", JSONArray().put("mcp")),
            )
            "/.well-known/oauth-authorization-server" -> json(
                JSONObject().put("issuer", BASE).put("authorization_endpoint", "$BASE/authorize")
                    .put("token_endpoint", "$BASE/token").put("registration_endpoint", "$BASE/register")
                    .put("code_challenge_methods_supported", JSONArray().put("S256")),
            )
            "/register" -> {
                val req = JSONObject(ex.requestBody.readBytes().decodeToString())
                val id = UUID.randomUUID().toString()
                // Only the first redirect URI is kept, so /authorize refuses any other URI that
                // registration accepted.
                clients[id] = req.getJSONArray("redirect_uris").getString(0)
                json(JSONObject().put("client_id", id).put("redirect_uris", req.getJSONArray("redirect_uris")))
            }
            "/authorize" -> {
                val q = form(ex.requestURI.rawQuery)
                if (clients[q["client_id"]] != q["redirect_uri"] || q["code_challenge_method"] != "S256") {
                    return ex.reply(400, "unknown client or redirect")
                }
                val code = UUID.randomUUID().toString()
                codes[code] = q
                ex.responseHeaders.set("Location", q["redirect_uri"] + "?code=$code&state=" + URLEncoder.encode(q["state"].orEmpty(), "UTF-8"))
                ex.reply(302, "")
            }
            "/token" -> {
                val f = form(ex.requestBody.readBytes().decodeToString())
                val granted = when (f["grant_type"]) {
                    "authorization_code" -> codes.remove(f["code"])?.takeIf { q ->
                        q["client_id"] == f["client_id"] && q["redirect_uri"] == f["redirect_uri"] &&
                            q["code_challenge"] == s256(f["code_verifier"].orEmpty())
                    } != null
                    "refresh_token" -> refreshes.remove(f["refresh_token"]) != null
                    else -> false
                }
                if (!granted) return ex.reply(400, """{"error":"invalid_grant"}""", "application/json")
                val access = UUID.randomUUID().toString()
                val refresh = UUID.randomUUID().toString()
                refreshes[refresh] = access
                // The expires_in is not enforced: an access token works until its refresh token is
                // spent, and spending it retires that access token.
                json(JSONObject().put("access_token", access).put("refresh_token", refresh).put("token_type", "Bearer").put("expires_in", 3600))
            }
            else -> ex.reply(404, "not found")
        }
    }

    private fun s256(verifier: String) = Base64.getUrlEncoder().withoutPadding()
        .encodeToString(MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray()))

    /**
     * Any HTTP method is taken as a POST with a JSON-RPC body. A GET or DELETE has no body, so it
     * fails to parse, where the streamable HTTP transport has GET open an SSE stream or answer 405
     * and DELETE end the session.
     */
    private fun rpc(ex: HttpExchange, secure: Boolean) {
        val bearer = ex.requestHeaders.getFirst("Authorization").orEmpty().removePrefix("Bearer ")
        if (secure && bearer !in refreshes.values) {
            ex.responseHeaders.set("WWW-Authenticate", """Bearer resource_metadata="$BASE/.well-known/oauth-protected-resource/secure/mcp"""")
            return ex.reply(401, """{"error":"invalid_token"}""", "application/json")
        }
        val req = JSONObject(ex.requestBody.readBytes().decodeToString())
        val method = req.optString("method")
        // A missing and an unknown session id both get 400 here, and sessions never end, so the
        // 404 that tells a client to start a new session never comes.
        if (method != "initialize" && ex.requestHeaders.getFirst("Mcp-Session-Id") !in sessions) {
            return ex.reply(400, "missing or unknown Mcp-Session-Id")
        }
        if (!req.has("id")) return ex.reply(202, "")
        val out = JSONObject().put("jsonrpc", "2.0").put("id", req.get("id"))
        val params = req.optJSONObject("params") ?: JSONObject()
        val args = params.optJSONObject("arguments") ?: JSONObject()
        fun tool(name: String, description: String, vararg props: Pair<String, String>) = JSONObject().put("name", name)
            .put("description", description).put("inputSchema", JSONObject().put("type", "object")
                .put("properties", JSONObject(props.associate { it.first to mapOf("type" to it.second) }))
                .put("required", JSONArray(props.map { it.first })))
        val text: String? = when (params.optString("name")) {
            "add" -> (args.optDouble("a") + args.optDouble("b")).let { if (it % 1.0 == 0.0) it.toLong().toString() else it.toString() }
            "word_stats" -> args.optString("text").let { t ->
                JSONObject().put("words", t.split(Regex("\\s+")).count { it.isNotEmpty() })
                    .put("letters", t.count(Char::isLetter)).put("sentences", t.split('.', '!', '?').count { it.isNotBlank() }).toString()
            }
            "reverse" -> args.optString("text").reversed()
            else -> null
        }?.takeIf { (params.optString("name") == "reverse") == secure }
        when (method) {
            "initialize" -> {
                val session = UUID.randomUUID().toString().also { sessions += it }
                ex.responseHeaders.set("Mcp-Session-Id", session)
                out.put("result", JSONObject().put("protocolVersion", req.getJSONObject("params").getString("protocolVersion"))
                    .put("capabilities", JSONObject().put("tools", JSONObject()))
                    .put("serverInfo", JSONObject().put("name", if (secure) "Catatan Pribadi" else "Alat Hitung").put("version", "1.0")))
            }
            "tools/list" -> out.put("result", JSONObject().put("tools", JSONArray(
                if (secure) listOf(tool("reverse", "Balik urutan huruf sebuah teks.", "text" to "string"))
                else listOf(
                    tool("add", "Jumlahkan dua angka.", "a" to "number", "b" to "number"),
                    tool("word_stats", "Hitung kata, huruf, dan kalimat sebuah teks.", "text" to "string"),
                ),
            )))
            "tools/call" -> if (text == null) {
                out.put("error", JSONObject().put("code", -32602).put("message", "Unknown tool: ${params.optString("name")}"))
            } else {
                out.put("result", JSONObject().put("content", JSONArray().put(JSONObject().put("type", "text").put("text", text))).put("isError", false))
            }
            else -> out.put("error", JSONObject().put("code", -32601).put("message", "Method not found"))
        }
        if (method != "tools/call") return ex.reply(200, out.toString(), "application/json")
        ex.reply(200, "event: message\ndata: $out\n\n", "text/event-stream")
    }
}
