/*
 * Exposes MCP server tools to the model as a single callable tool. It resolves the name against
 * the active tools and parses the JSON input, asks the user for permission unless the tool is
 * always allowed, then calls the server and returns a status map. An ALWAYS answer is saved back
 * into the server's tool list through the store, so later calls skip the prompt. Progress and
 * results are reported through onEvent.
 */
package com.calteto.arka.launcher.miniapps.skills

import com.google.ai.edge.litertlm.Tool
import com.google.ai.edge.litertlm.ToolParam
import com.google.ai.edge.litertlm.ToolSet
import com.calteto.arka.launcher.miniapps.mcp.McpCallRequest
import com.calteto.arka.launcher.miniapps.mcp.McpPermission
import com.calteto.arka.launcher.miniapps.mcp.McpServer
import com.calteto.arka.launcher.miniapps.mcp.McpStore
import com.calteto.arka.launcher.miniapps.mcp.McpTool
import com.calteto.arka.launcher.miniapps.mcp.McpWire
import org.json.JSONException
import org.json.JSONObject

/** Batas karakter hasil tool MCP yang dikembalikan ke model. */
private const val MCP_RESULT_CHARS = 3500

/**
 * MCP sebagai tool: AI memanggil `runMcpTool(toolName, input)`. Konfirmasi
 * “selalu izinkan” disimpan ke konfigurasi server.
 */
class McpTools(
    private val mcp: McpStore,
    /** Return keputusan izin saat tool belum di-allow. */
    private val askPermission: (McpCallRequest) -> McpPermission,
    private val onEvent: (AgentEvent) -> Unit,
) : ToolSet {

    @Tool(description = "Run a MCP tool")
    @Throws(JSONException::class)
    fun runMcpTool(
        @ToolParam(description = "The name of the tool to run.") toolName: String,
        @ToolParam(description = "The parameters passed to tool as input, as a JSON string.") input: String,
    ): Map<String, String> {
        val resolved = McpWire.resolve(toolName, mcp.activeTools())
        if (resolved == null) {
            onEvent(AgentEvent.Step("Tool MCP tidak ditemukan", toolName, ok = false))
            return mapOf("error" to "Tool MCP \"$toolName\" tidak ada atau dimatikan.", "status" to "failed")
        }
        val (server, tool) = resolved

        // Blank input is treated as an empty object. Input that does not parse returns a failed
        // map instead of throwing.
        val args = runCatching { JSONObject(input.trim().ifEmpty { "{}" }) }.getOrNull()
            ?: return mapOf("error" to "input harus JSON, misalnya {\"repoName\": \"owner/repo\"}.", "status" to "failed")

        if (!tool.alwaysAllow) {
            // Indents by two spaces and undoes org.json's slash escaping, so the prompt shows
            // "owner/repo" rather than "owner\/repo".
            val argsText = args.toString(2).replace("\\/", "/")
            when (askPermission(McpCallRequest(server, tool, argsText))) {
                McpPermission.DENY -> {
                    onEvent(AgentEvent.Step("Ditolak", "${tool.name} @ ${server.host}", ok = false))
                    return mapOf("error" to "Pengguna tidak mengizinkan panggilan ini.", "status" to "failed")
                }
                // Copies only the tool with the matching name, sets alwaysAllow = true on it, and
                // then falls through to the call.
                McpPermission.ALWAYS ->
                    mcp.update(server.id) { s ->
                        s.copy(tools = s.tools.map { if (it.name == tool.name) it.copy(alwaysAllow = true) else it })
                    }
                McpPermission.ONCE -> Unit
            }
        }

        onEvent(AgentEvent.Step("Memanggil MCP", "${tool.name} @ ${server.host}", ok = true))
        return try {
            val result = mcp.withClient(server) { it.callTool(tool.name, args) }
            onEvent(AgentEvent.Data(ResultWidgets.humanize(tool.name) + " · " + server.name, result))
            val out = if (result.length > MCP_RESULT_CHARS) result.take(MCP_RESULT_CHARS) + "\n[dipotong]" else result
            mapOf("result" to out.ifBlank { "selesai" }, "status" to "succeeded")
        } catch (e: Exception) {
            // Client exceptions become a failed map. When the message is null, the event carries
            // empty text and the map uses the default error.
            onEvent(AgentEvent.Step("MCP gagal", e.message ?: "", ok = false))
            mapOf("error" to (e.message ?: "Gagal memanggil tool MCP."), "status" to "failed")
        }
    }
}
