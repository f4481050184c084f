package com.calteto.arka.launcher.miniapps.skills

/** Kunci item daftar obrolan berdasarkan indeks dan isinya. */
class SkillsUiChatItemKey<T>(private val key: (Int, T) -> Any, private val items: List<T>) : (Int) -> Any {
    /**
     * The key comes from the item at i, which must be within bounds.
     */
    override fun invoke(i: Int): Any = key(i, items[i])
}
