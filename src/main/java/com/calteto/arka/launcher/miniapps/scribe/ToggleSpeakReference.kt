package com.calteto.arka.launcher.miniapps.scribe

import kotlin.jvm.internal.FunctionReferenceImpl

internal class ToggleSpeakReference(receiver: Any?) : FunctionReferenceImpl(
    0, receiver, ScribeViewModel::class.java, "toggleSpeak", "toggleSpeak()V", 0
), () -> Unit {
    /**
     * The receiver must be a ScribeViewModel, otherwise the cast throws ClassCastException.
     */
    override fun invoke() = (receiver as ScribeViewModel).toggleSpeak()
}
