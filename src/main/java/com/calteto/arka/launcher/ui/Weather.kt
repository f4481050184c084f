package com.calteto.arka.launcher.ui

/** Cuaca: suhu °C + kode cuaca + siang/malam. */
data class Weather(
    val temp: Int,
    val code: Int,
    val day: Boolean,
    val hi: Int,
    val lo: Int,
    val place: String?,
    val at: Long,
)
