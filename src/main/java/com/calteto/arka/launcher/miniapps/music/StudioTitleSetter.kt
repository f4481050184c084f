/*
 * Wraps a MusicViewModel as a one-argument function that passes every title it receives to
 * setTitle.
 */
package com.calteto.arka.launcher.miniapps.music

internal class StudioTitleSetter(
    private val receiver: MusicViewModel,
) : Function1<String, Unit> {
    override fun invoke(title: String) {
        this.receiver.setTitle(title)
    }
}
