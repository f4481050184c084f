package com.calteto.arka

/** Muat model LLM yang baru selesai diunduh. */
internal suspend fun ArkaViewModel.loadDownloadedModel(model: GemmaModel) = loadModel(model)
