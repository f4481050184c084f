package com.calteto.arka.launcher.miniapps.docs

/** One table of a document; each row holds its cells as strings. */
data class DocTable(val name: String, val rows: List<List<String>>)
