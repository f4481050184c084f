/*
 * Exception carrying a readable message for MCP client failures.
 */
package com.calteto.arka.launcher.miniapps.mcp

class McpException(message: String) : Exception(message)
