package com.calteto.arka.launcher.ui

import com.calteto.arka.launcher.AppEntry

/** Maps a list position to the key of the entry at that position. */
class AppPickerKeyWrapper(
    private val key: (AppEntry) -> Any?,
    private val items: List<AppEntry>,
) : (Any?) -> Any? {
    /**
     * The position must be a Number, or the cast throws; fractional positions truncate toward
     * zero.
     */
    override fun invoke(p1: Any?): Any? = invoke((p1 as Number).toInt())

    fun invoke(i: Int): Any? =
        key(items[i])
}
