/*
 * Enumerates three permission levels, DENY, ONCE and ALWAYS, in that order.
 */
package com.calteto.arka.launcher.miniapps.mcp

enum class McpPermission { DENY, ONCE, ALWAYS }
