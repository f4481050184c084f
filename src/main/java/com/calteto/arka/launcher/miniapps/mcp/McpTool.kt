/*
 * Immutable tool description with its parameters, enablement and always-allow flag.
 */
package com.calteto.arka.launcher.miniapps.mcp

data class McpTool(
    val name: String,
    val description: String,
    val params: List<McpParam>,
    val enabled: Boolean = true,
    val alwaysAllow: Boolean = false,
)
