package com.calteto.arka

/**
 * A record of one tool call.
 *
 * [name], [summary] and [ok] describe it for display; [fn]/[args]/[result] carry
 * the function name, arguments and result of the actual dispatch.
 */
data class ArkaToolEvent(
    val name: String,
    val summary: String,
    val ok: Boolean,
    val fn: String = "",
    val args: Map<String, Any?> = emptyMap(),
    val result: Map<String, Any?> = emptyMap()
)
