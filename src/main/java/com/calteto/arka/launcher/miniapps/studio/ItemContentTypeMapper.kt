package com.calteto.arka.launcher.miniapps.studio

/**
 * A [LazyListScope.items] `contentType` lambda that maps list index [i] to the content type of
 * the item at that index.
 */
internal class ItemContentTypeMapper(
    private val contentType: (StudioImage) -> Any?,
    private val items: List<StudioImage>,
) : (Int) -> Any? {
    /**
     * The index must be within items, so the count given to items must match this list.
     */
    override fun invoke(i: Int): Any? = contentType(items[i])
}
