package com.calteto.arka.launcher.miniapps.skills

/** Dari mana skill berasal — menentukan siapa yang boleh mengubah/menghapusnya. */
enum class SkillSource(val label: String) {
    /** Dibundel dengan APK dari folder asset/skills/. Bisa dimatikan, tak bisa dihapus. */
    BUILTIN("Bawaan"),
    /** Dipasang dari URL. Bisa dipasang ulang/dihapus. */
    URL("Dari URL"),
    /** Dibuat sendiri. */
    CUSTOM("Buatan sendiri"),
}
