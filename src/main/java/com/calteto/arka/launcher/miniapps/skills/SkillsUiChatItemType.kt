package com.calteto.arka.launcher.miniapps.skills

/** Semua item daftar obrolan memakai tipe konten yang sama (null). */
class SkillsUiChatItemType(private val items: List<*>) : (Int) -> Any? {
    /**
     * The read only enforces the bounds check. Every row shares one null content type.
     */
    override fun invoke(i: Int): Any? {
        items[i]
        return null
    }
}
