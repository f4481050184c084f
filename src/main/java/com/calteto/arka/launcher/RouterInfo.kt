package com.calteto.arka.launcher

/** Status mesin lokal untuk UI. */
data class RouterInfo(
    val installed: Boolean = false,
    val downloading: Boolean = false,
    val downloadedBytes: Long = 0,
    val totalBytes: Long = 0,
    val message: String = "",
)
