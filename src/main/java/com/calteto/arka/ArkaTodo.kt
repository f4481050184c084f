package com.calteto.arka

/** One entry on the manager's own to-do list. */
data class ArkaTodo(
    val id: String,
    val text: String,
    val due: String,
    val done: Boolean,
    val createdAt: String
)
