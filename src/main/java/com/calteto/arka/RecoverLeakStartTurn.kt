package com.calteto.arka

/**
 * Pemulihan leak tool-call: mulai turn baru lewat [startTurn] dengan catatan [note] pada [epoch].
 */
internal suspend fun ArkaViewModel.recoverLeakStartTurn(note: String, epoch: Int) = startTurn(note, epoch)
