package com.calteto.arka.launcher.miniapps.scribe

/** Bound reference to [ScribeViewModel.toggleSpeak], for the read-aloud button. */
internal class ToggleSpeakReference(private val receiver: Any?) : () -> Unit {
    /**
     * The receiver must be a ScribeViewModel, otherwise the cast throws ClassCastException.
     */
    override fun invoke() = (receiver as ScribeViewModel).toggleSpeak()
}
