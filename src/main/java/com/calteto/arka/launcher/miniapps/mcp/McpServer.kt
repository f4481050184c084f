package com.calteto.arka.launcher.miniapps.mcp

import android.net.Uri

/**
 * A connected MCP server: what the model may call once enabled. `headers` stays
 * encrypted on disk via [McpStore]. A server with an [oauth] session
 * authenticates with `Authorization: Bearer`; [McpStore] refreshes the session
 * when it is about to expire.
 */
data class McpServer(
    val id: String,
    val name: String,
    val url: String,
    val headers: Map<String, String> = emptyMap(),
    val enabled: Boolean = true,
    val tools: List<McpTool> = emptyList(),
    /** Source catalog entry. Empty for a URL-added server. */
    val catalogId: String = "",
    /** Login session to attach as `Authorization: Bearer` and refresh from. */
    val oauth: OAuthSession? = null,
    /** A 401 we could not recover from (refresh died) — show "needs login". */
    val needsLogin: Boolean = false,
) {
    /**
     * Empty when the URL cannot be parsed or has no host, so callers never get null.
     */
    val host: String
        get() = runCatching { Uri.parse(url).host }.getOrNull().orEmpty()

    fun client(): McpClient {
        // Blank header values are dropped. The OAuth header is added last, so it replaces any
        // stored Authorization header.
        val extra = headers.filterValues { it.isNotBlank() } +
            oauth?.let { mapOf("Authorization" to "Bearer ${it.accessToken}") }.orEmpty()
        return McpClient(url, extra)
    }
}
