package com.calteto.arka.launcher

/** Kategori app untuk warna aksen ikon Orbital. */
enum class AppCategory { PRODUKTIF, SOSIAL, HIBURAN, KEUANGAN, BELANJA, UTILITAS, LAINNYA }
