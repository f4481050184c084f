package com.calteto.arka.launcher.miniapps

/** Ringkasan dinamis: jumlah item, pratinjau terbaru, dan status. */
data class MiniInfo(
    val count: Int = -1,
    val headline: String? = null,
    val detail: String? = null,
)
