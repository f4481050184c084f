package com.calteto.arka.launcher.miniapps

/** Tahap penyiapan model. */
enum class ModelPhase { LOADING, NO_MODEL, READY }
