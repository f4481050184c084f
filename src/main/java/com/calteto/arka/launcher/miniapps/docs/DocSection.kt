package com.calteto.arka.launcher.miniapps.docs

/** Bagian dokumen berlabel beserta teksnya. */
data class DocSection(val label: String, val text: String)
