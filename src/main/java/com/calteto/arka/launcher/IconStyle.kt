package com.calteto.arka.launcher

/**
 * Gaya ikon aplikasi yang dipilih pengguna; label untuk tampilan.
 */
enum class IconStyle(val label: String) {
    /**
     * Labels are display text, e.g. ORIGINAL shows as "Asli".
     */
    ORBITAL("Orbital"),
    ORIGINAL("Asli"),
}
