/*
 * Turns a per-entry content-type function into a lookup by list position, converting any Number
 * argument to an Int index.
 */
package com.calteto.arka.launcher.ui

import com.calteto.arka.launcher.AppEntry

class AppPickerContentTypeWrapper(
    private val contentType: (AppEntry) -> Any?,
    private val items: List<AppEntry>,
) : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? = invoke((p1 as Number).toInt())

    fun invoke(i: Int): Any? = contentType(items[i])
}
