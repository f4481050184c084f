package com.calteto.arka

import kotlinx.coroutines.Job

/** Menghangatkan model setelah job sebelumnya [prev] selesai. */
internal suspend fun ArkaViewModel.warmUp(prev: Job?) {
    // Joining first keeps warm-up from running alongside the previous job.
    prev?.join()
    warmNow()
}
