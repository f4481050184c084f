/*
 * An immutable note holding timed transcript segments and its points and actions string lists.
 */
package com.calteto.arka.launcher.miniapps.scribe

data class ScribeNote(
    val id: String,
    val title: String,
    val createdAt: Long,
    val durationSec: Int,
    val segments: List<Segment>,
    val points: List<String>,
    val actions: List<String>,
    val added: Set<Int> = emptySet(),
) {
    /**
     * Segment texts joined by newlines; an empty string when there are no segments.
     */
    val transcript get() = segments.joinToString("\n") { it.text }
}
