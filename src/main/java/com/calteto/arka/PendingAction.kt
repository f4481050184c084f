package com.calteto.arka

/** Aksi tertunda; `run` menjalankannya. */
class PendingAction(
    val tool: String,
    val description: String,
    val run: () -> ArkaToolEvent,
)
