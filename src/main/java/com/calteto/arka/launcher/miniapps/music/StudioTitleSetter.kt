package com.calteto.arka.launcher.miniapps.music

/**
 * Passes each edited title unchanged to MusicViewModel.setTitle.
 */
internal class StudioTitleSetter(
    private val receiver: MusicViewModel,
) : Function1<String, Unit> {
    override fun invoke(p1: String) {
        this.receiver.setTitle(p1)
    }
}
