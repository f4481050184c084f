package com.calteto.arka.launcher.miniapps.docs

/** Info perpustakaan untuk satu dokumen. */
data class DocMeta(val id: String, val name: String, val kind: String, val parts: Int, val chars: Int, val addedAt: Long)
