package com.calteto.arka.launcher.miniapps.research

private suspend fun ResearchViewModel.stopResearch() {
    // The stopped flag is set first, so step and saveIfUseful both run after it.
    update { it.copy(stopped = true) }
    step("Dihentikan.")
    saveIfUseful()
}
