package com.calteto.arka.launcher.miniapps.mcp

/** Permintaan panggil tool. */
data class McpCallRequest(
    val server: McpServer,
    val tool: McpTool,
    /** Argumen mentah. */
    val arguments: String,
)
