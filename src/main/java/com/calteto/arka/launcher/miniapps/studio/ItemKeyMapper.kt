package com.calteto.arka.launcher.miniapps.studio

/**
 * A [LazyListScope.items] key lambda that maps list index [i] to the key of the item at that
 * index.
 */
internal class ItemKeyMapper(
    private val key: (StudioImage) -> Any,
    private val items: List<StudioImage>,
) : (Int) -> Any {
    /**
     * An index outside items throws, and LazyList needs keys unique across the list.
     */
    override fun invoke(i: Int): Any = key(items[i])
}
