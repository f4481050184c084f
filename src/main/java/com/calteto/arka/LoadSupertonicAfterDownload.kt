package com.calteto.arka

/** Muat-ulang suara Supertonic setelah unduhan selesai. */
internal suspend fun ArkaViewModel.loadSupertonicAfterDownload() = loadSupertonic()
