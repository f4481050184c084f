package com.calteto.arka.launcher.miniapps.skills

/** Cara menambah skill: lewat URL, atau buat skill sendiri. */
enum class AddMode { URL, CREATE }
