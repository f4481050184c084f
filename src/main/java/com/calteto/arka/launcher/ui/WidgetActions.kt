package com.calteto.arka.launcher.ui

/** Aksi user pada widget di home screen. */
interface WidgetActions {
    fun toggle(id: Long, index: Int)
    fun pick(id: Long, option: String)
    /**
     * The only action not scoped to one widget id.
     */
    fun clearAll()
    fun close(id: Long)
}
