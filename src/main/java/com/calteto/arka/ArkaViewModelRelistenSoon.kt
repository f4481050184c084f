package com.calteto.arka

import kotlinx.coroutines.delay

/** Mulai mendengar lagi setelah jeda [delayMs]. */
internal suspend fun ArkaViewModel.relistenSoon(delayMs: Long) {
    // The delay is cancellable, so a cancelled coroutine never calls listen().
    delay(delayMs)
    listen()
}
