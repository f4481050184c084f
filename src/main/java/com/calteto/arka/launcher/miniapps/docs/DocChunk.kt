package com.calteto.arka.launcher.miniapps.docs

/**
 * Sepotong konten dokumen beserta [label] sumbernya.
 */
data class DocChunk(val index: Int, val label: String, val text: String)
