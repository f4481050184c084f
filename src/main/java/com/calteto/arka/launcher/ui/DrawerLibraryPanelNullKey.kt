package com.calteto.arka.launcher.ui

/** Default content type for the library panel grid items: always null. */
internal object DrawerLibraryPanelNullKey : (Any?) -> Any? {
    /**
     * Ignores the item, so the content type never depends on it.
     */
    override operator fun invoke(@Suppress("UNUSED_PARAMETER") item: Any?) = null
}
