package com.calteto.arka

import android.util.Log
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.update

/**
 * Rebuild context engine dari riwayat, dengan set tool aktif.
 *
 * Rebuild di-chain ke rebuild sebelumnya (`prev.join()`) sehingga rebuild terbaru selalu jadi yang
 * terakhir mendarat.
 */
internal suspend fun ArkaViewModel.rebuildConversation(prev: Job?) {
    prev?.join()  // rebuild berikutnya mendarat SESUDAH rebuild sebelumnya selesai
    try {
        engine.rebuild(systemPrompt(), replayMessages(), currentTools())
        // The count is read after rebuild so it reflects the new context.
        _uiState.update { it.copy(contextTokens = contextTokens()) }
        warmNow()
    } catch (e: Exception) {
        Log.e("ArkaViewModel", "rebuild failed", e)
        _uiState.update { it.copy(error = "Gagal menyiapkan percakapan: ${e.message}") }
    }
}
