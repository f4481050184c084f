/*
 * Immutable chat entry with a role, text, success flag and trace string.
 */
package com.calteto.arka

data class ArkaMessage(
    val id: Long,
    val role: ArkaRole,
    val text: String,
    val ok: Boolean = true,
    val trace: String = "",
)
