package com.calteto.arka

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/** Menjalankan engine untuk giliran [epoch]. Jika ada giliran lama [waitFor] yang masih
 * berjalan, tunggu selesai dulu. Callback dari giliran yang sudah lewat diabaikan. */
internal suspend fun ArkaViewModel.startTurn(waitFor: Job?, input: String, epoch: Int) {
    // Joining first keeps two engine sends for different turns from overlapping.
    waitFor?.join()
    engine.send(
        input,
        onPartial = { chunk -> if (epoch == turnEpoch) onLlmPartial(chunk, done = false) },
        onDone = { if (epoch == turnEpoch) onLlmPartial("", done = true) },
        onError = { err -> if (epoch == turnEpoch) viewModelScope.launch { reportStartTurnError(err) } },
    )
}
