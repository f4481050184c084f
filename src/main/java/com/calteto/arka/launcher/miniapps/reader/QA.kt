package com.calteto.arka.launcher.miniapps.reader

/** One question and its answer. */
data class QA(val question: String, val answer: String)
