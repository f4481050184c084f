/*
 * Wraps a MusicViewModel as a one-argument function that passes every lyrics string it receives to
 * setLyrics.
 */
package com.calteto.arka.launcher.miniapps.music

internal class StudioLyricsSetter(
    private val receiver: MusicViewModel,
) : Function1<String, Unit> {
    override fun invoke(lyrics: String) {
        this.receiver.setLyrics(lyrics)
    }
}
