package com.calteto.arka.launcher.miniapps.scribe

/** Bound reference to [ScribeViewModel.toggleSpeak], for the read-aloud button. */
internal class ToggleSpeakReference(private val receiver: ScribeViewModel) : () -> Unit {
    override fun invoke() = receiver.toggleSpeak()
}
