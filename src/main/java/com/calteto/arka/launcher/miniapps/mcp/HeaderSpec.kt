package com.calteto.arka.launcher.miniapps.mcp

/** Satu header dari registry katalog. */
data class HeaderSpec(
    val name: String,
    val description: String,
    val required: Boolean,
    val secret: Boolean,
    val default: String = "",
    /** Awalan yang DITAMBAL otomatis kalau belum ada di depan nilai. */
    val prefix: String = "",
) {
    /**
     * Nilai siap pakai dari nilai yang diketik user: kalau user BELUM mengetik [prefix]
     * di depan, tambal otomatis (`sk_…` → `Bearer sk_…` untuk "Bearer "). Yang sudah
     * diawali prefix (huruf besar-kecil dianggap sama) dibiarkan apa adanya; kosong tetap
     * kosong.
     */
    fun value(typed: String): String {
        val v = typed.trim()
        // Empty input stays empty, so no bare prefix is produced.
        if (v.isEmpty() || prefix.isEmpty()) return v
        // The prefix is trimmed only for matching. With "Bearer ", the input "bearer sk_1" is kept
        // as is, while "sk_1" becomes "Bearer sk_1".
        val head = prefix.trim()
        return if (v.startsWith(head, ignoreCase = true)) v else prefix + v
    }
}
