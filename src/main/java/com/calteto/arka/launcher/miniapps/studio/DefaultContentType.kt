package com.calteto.arka.launcher.miniapps.studio

/** Default content type for a list item: always null. */
internal object DefaultContentType : (Any?) -> Any? {
    /**
     * Null for every item puts all items under one shared content type.
     */
    override fun invoke(item: Any?): Any? = null
}
