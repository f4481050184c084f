package com.calteto.arka.launcher.ui

/** Returns {@code null} as the content type for every picker item. */
internal object AppPickerNullKey : (Any?) -> Any? {
    /**
     * The argument is ignored, so every item reports the same null type.
     */
    override fun invoke(p1: Any?): Any? = null
}
