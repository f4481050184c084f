package com.calteto.arka

import kotlinx.coroutines.flow.update

/** Event tool → item log tool + segarkan snapshot memori. */
internal suspend fun ArkaViewModel.onToolEvent(event: ArkaToolEvent, trace: String) {
    // One line per event: the tool name, ✓ when ok or else ✗, then the summary.
    val line = "${event.name} ${if (event.ok) "✓" else "✗"} ${event.summary}"
    _uiState.update { s ->
        s.copy(messages = s.messages + ArkaMessage(
            id = idGen.getAndIncrement(), role = ArkaRole.TOOL,
            text = line, ok = event.ok, toolTrace = trace))
    }
    refreshMemory()
}
