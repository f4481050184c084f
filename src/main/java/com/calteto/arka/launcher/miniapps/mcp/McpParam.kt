/*
 * Holds a parameter's name, type, description and whether it is required.
 */
package com.calteto.arka.launcher.miniapps.mcp

data class McpParam(val name: String, val type: String, val description: String, val required: Boolean)
