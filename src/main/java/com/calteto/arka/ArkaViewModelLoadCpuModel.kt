package com.calteto.arka

/** Memuat ulang model [m] setelah pilihan CPU berubah. */
internal fun ArkaViewModel.loadCpuModel(m: GemmaModel) = loadModel(m)
