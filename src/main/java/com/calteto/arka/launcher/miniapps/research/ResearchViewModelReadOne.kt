package com.calteto.arka.launcher.miniapps.research

import com.calteto.arka.launcher.miniapps.reader.TextChunker

private suspend fun ResearchViewModel.readOneExcerpt(page: Page, research: Research): String =
    TextChunker.relevant(page.text, "${research.question} ${research.measure}", 4500)

private suspend fun ResearchViewModel.readOneValue(
    model: Double?, token: String, fallbacks: List<String>, page: Page, research: Research,
): Double? = ResearchText.pickValue(model, token, fallbacks, page.text, if (research.rupiah) 100.0 else 0.0, research.rupiah)
