package com.calteto.arka.launcher.miniapps.docs

/** Satu pasangan tanya-jawab bertemali ke sumber. */
data class DocQA(val question: String, val answer: String, val sources: List<String>)
