/*
 * Wraps the view model's speak toggle as a no-argument callback object.
 */
package com.calteto.arka.launcher.miniapps.reader

class ReaderResultToggleSpeak(private val receiver: ReaderViewModel) : Function0<Unit> {
    override fun invoke() = receiver.toggleSpeak()
}
