/*
 * Builds JSON-RPC 2.0 request and notification strings for an MCP client and parses server
 * replies. result() pulls the reply with the matching id out of a plain JSON body or an SSE
 * stream, and throws McpException on a server error or when no reply matches. tools(), callText(),
 * describe() and resolve() turn such results into McpTool lists, tool output text, prompt lines
 * and tool lookups.
 */
package com.calteto.arka.launcher.miniapps.mcp

import org.json.JSONArray
import org.json.JSONObject

/**
 * Protokol MCP (Model Context Protocol). Payload JSON-RPC 2.0;
 * server membalas baik langsung JSON maupun aliran SSE yang membungkus hasil pada `data:`.
 */
object McpWire {
    const val PROTOCOL = "2025-03-26"

    fun request(id: Int, method: String, params: JSONObject = JSONObject()): String =
        JSONObject().put("jsonrpc", "2.0").put("id", id).put("method", method).put("params", params).toString()

    fun notification(method: String): String =
        JSONObject().put("jsonrpc", "2.0").put("method", method).toString()

    fun initializeParams(): JSONObject = JSONObject()
        .put("protocolVersion", PROTOCOL)
        .put("capabilities", JSONObject())
        .put("clientInfo", JSONObject().put("name", "ARKA Home").put("version", "1.0"))

    /** Ambil object `result` milik [id] dari payload JSON atau SSE. */
    fun result(body: String, id: Int): JSONObject {
        // A body whose first non-space character is "{" is one JSON object; anything else is read
        // as SSE.
        val objects = if (body.trimStart().startsWith("{")) {
            listOf(body.trim())
        } else {
            // SSE events are split on blank lines (LF or CRLF); an event's data: lines are
            // rejoined with newlines so multi-line JSON survives, and events without data are
            // dropped.
            body.split(Regex("\\r?\\n\\r?\\n")).mapNotNull { block ->
                block.lines().filter { it.startsWith("data:") }
                    .joinToString("\n") { it.removePrefix("data:").trimStart() }
                    .takeIf { it.isNotBlank() }
            }
        }
        for (raw in objects) {
            // Events that are not valid JSON, such as pings, are skipped rather than failing the
            // call.
            val o = runCatching { JSONObject(raw) }.getOrNull() ?: continue
            // Messages without an id read as -1 and are skipped, as are replies to other requests.
            if (o.optInt("id", -1) != id) continue
            // An error overrides any result, e.g. {"message":"bad","code":-32601} becomes "bad
            // (-32601)".
            o.optJSONObject("error")?.let {
                throw McpException("${it.optString("message", "Kesalahan server MCP")} (${it.optInt("code")})")
            }
            // A matching reply without a result yields an empty object rather than null.
            return o.optJSONObject("result") ?: JSONObject()
        }
        throw McpException("Server MCP tidak mengirim jawaban yang bisa dibaca.")
    }

    /** Turunkan daftar tool dari hasil `tools/list`, parameter terurut wajib-dulu-lalu-alfabet. */
    fun tools(result: JSONObject): List<McpTool> {
        val arr = result.optJSONArray("tools") ?: JSONArray()
        return (0 until arr.length()).map { i ->
            val t = arr.getJSONObject(i)
            val schema = t.optJSONObject("inputSchema") ?: JSONObject()
            val props = schema.optJSONObject("properties") ?: JSONObject()
            val required = schema.optJSONArray("required")?.let { a -> List(a.length()) { a.optString(it) } } ?: emptyList()
            // Required names keep schema order but are dropped if absent from properties; the rest
            // follow alphabetically, e.g. required [q, limit] with properties {z, limit, offset,
            // q} gives q, limit, offset, z.
            val order = (required.filter { it in props.keys().asSequence().toList() }) +
                props.keys().asSequence().filter { it !in required }.sorted()
            McpTool(
                name = t.getString("name"),
                description = t.optString("description").trim(),
                params = order.map { key ->
                    val p = props.optJSONObject(key) ?: JSONObject()
                    // A property without a declared type is treated as "string".
                    McpParam(key, p.optString("type", "string"), p.optString("description"), required.contains(key))
                },
            )
        }
    }

    /** Konten dipadatkan jadi teks + penanda gagal. */
    fun callText(result: JSONObject): Pair<String, Boolean> {
        val parts = result.optJSONArray("content") ?: JSONArray()
        // Text parts pass through, images become a placeholder, embedded resources give their
        // text, and other kinds add nothing.
        val text = (0 until parts.length()).mapNotNull { parts.optJSONObject(it) }.joinToString("\n") { c ->
            when (c.optString("type")) {
                "text" -> c.optString("text")
                "image" -> "[gambar]"
                "resource" -> c.optJSONObject("resource")?.optString("text").orEmpty()
                else -> ""
            }
        }.trim()
        // Falls back to the structuredContent JSON only when no textual content remains.
        val content = if (text.isEmpty()) result.optJSONObject("structuredContent")?.toString().orEmpty() else text
        return content to result.optBoolean("isError")
    }

    /** Satu baris deskripsi tool beserta daftar parameternya. */
    fun describe(t: McpTool, server: String = ""): String {
        // A required string parameter q renders as "q (string, wajib)".
        val params = t.params.joinToString(", ") { "${it.name} (${it.type}${if (it.required) ", wajib" else ""})" }
        val suffix = if (server.isNotBlank()) " (server $server)" else ""
        // Only the first description line, capped at 160 characters, is kept, e.g. "- search
        // (server docs): Find pages. Parameter: q (string, wajib)."
        return "- ${t.name}$suffix: ${t.description.lineSequence().first().take(160)}" +
            (if (params.isNotEmpty()) " Parameter: $params." else "")
    }

    /** Cari tool bernama persis; jika tidak ada, tool dengan nama terpanjang yang termuat di [name]. */
    fun <S> resolve(name: String, tools: List<Pair<S, McpTool>>): Pair<S, McpTool>? {
        val k = name.trim()
        // For input "use search_docs" with tools "search" and "search_docs", no exact match
        // exists, so the longest contained name, search_docs, wins; equal lengths keep the earlier
        // tool.
        return tools.firstOrNull { it.second.name == k }
            ?: tools.filter { k.contains(it.second.name) }.maxByOrNull { it.second.name.length }
    }
}
