/*
 * Turns a per-item key function into one that takes an index, by calling key on items[index].
 */
package com.calteto.arka.launcher.ui

internal class DrawerLibraryPanelKeyLambda(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override operator fun invoke(index: Int): Any? = key(items[index])
}
