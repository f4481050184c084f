package com.calteto.arka.launcher.miniapps.mcp

/** Server minta login dulu; [wwwAuthenticate] berisi challenge dari server. */
class McpAuthRequired(val wwwAuthenticate: String) : Exception("Server ini minta login.")
