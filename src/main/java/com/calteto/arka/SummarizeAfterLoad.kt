package com.calteto.arka

/**
 * Setelah model termuat: jalankan peringkasan (dipaksa).
 */
internal suspend fun ArkaViewModel.summarizeAfterLoad() = maybeSummarize(true)
