/*
 * Stand-in for the MCP registry's search (`registry.modelcontextprotocol.io/v0/servers?search=…&limit=…`): each
 * `*.json` file in [McpRegistry.root] is one server entry (server.json form); those whose name, title or description
 * contain the search words are listed, as the registry does, up to the limit.
 */
package loopback

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler
import java.io.File
import java.net.URLDecoder
import org.json.JSONArray
import org.json.JSONObject

object McpRegistry : HttpHandler {
    @Volatile
    var root = File("target/mcp-registry")

    override fun handle(ex: HttpExchange) {
        if (ex.path != "/v0/servers") return ex.reply(404, "not found")
        val query = ex.requestURI.rawQuery.orEmpty().split('&').associate {
            it.substringBefore('=') to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
        }
        val search = query["search"].orEmpty().lowercase()
        val found = root.listFiles { f -> f.name.endsWith(".json") }.orEmpty().sortedBy { it.name }
            .map { JSONObject(it.readText()) }
            .filter { s -> listOf("name", "title", "description").any { s.optString(it).lowercase().contains(search) } }
            .take(query["limit"]?.toIntOrNull() ?: 30)
        val body = JSONObject()
            .put("servers", JSONArray(found.map { JSONObject().put("server", it) }))
            .put("metadata", JSONObject().put("count", found.size))
        ex.reply(200, body.toString(), "application/json")
    }
}
