package com.calteto.arka.launcher

/** Status mesin lokal untuk UI. */
data class RouterInfo(
    val installed: Boolean = false,
    val downloading: Boolean = false,
    val done: Long = 0,
    val total: Long = 0,
    val error: String = "",
)
