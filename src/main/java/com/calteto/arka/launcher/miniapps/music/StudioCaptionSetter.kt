/*
 * Wraps a MusicViewModel as a one-argument function that passes every caption it receives to
 * setCaption.
 */
package com.calteto.arka.launcher.miniapps.music

internal class StudioCaptionSetter(
    private val receiver: MusicViewModel,
) : Function1<String, Unit> {
    override fun invoke(caption: String) {
        this.receiver.setCaption(caption)
    }
}
