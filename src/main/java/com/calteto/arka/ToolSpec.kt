package com.calteto.arka

/**
 * Describes one tool: its name, its ordered parameter names and the handler
 * that runs it with the given arguments.
 */
class ToolSpec(
    val name: String,
    /** Ordered parameter names. */
    val params: List<String>,
    val invoke: (Map<String, String>) -> Map<String, Any?>,
)
