package com.calteto.arka.launcher.miniapps.money

/** Rentang waktu yang bisa ditanyakan pengguna. */
enum class Period(val label: String) {
    /**
     * Each label is the Indonesian phrase for its period.
     */
    TODAY("hari ini"),
    YESTERDAY("kemarin"),
    THIS_WEEK("minggu ini"),
    LAST_WEEK("minggu lalu"),
    THIS_MONTH("bulan ini"),
    LAST_MONTH("bulan lalu"),
    THIS_YEAR("tahun ini"),
    ALL("semua waktu"),
}
