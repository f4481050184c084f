package com.calteto.arka

/** Engine menolak giliran. Laporkan error sebagai pesan sistem, lalu tutup giliran
 * bila tidak ada yang sedang bicara. */
internal fun ArkaViewModel.reportStartTurnError(err: String) {
    addMessage(ArkaRole.SYSTEM, err, isError = false)
    // The flag is cleared before finishTurnIfSilent checks whether the turn can close.
    llmRunning = false
    finishTurnIfSilent()
}
