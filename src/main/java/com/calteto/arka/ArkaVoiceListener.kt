package com.calteto.arka

/**
 * onFinalTranscript receives an empty string when nothing was heard. onTtsReady reports ok even if
 * the language voice is missing, and its message then asks the user to install it.
 */
interface ArkaVoiceListener {
    /** SpeechRecognizer is up and listening. */
    fun onListeningStarted()
    /** Mic level 0..1 for visuals. */
    fun onLevel(level: Float)
    /** Best-so-far partial transcript (display only). */
    fun onPartialTranscript(text: String)
    /** Final completed utterance. */
    fun onFinalTranscript(text: String)
    /** Recognition error with a user-facing [message]. */
    fun onListenError(message: String, recoverable: Boolean)

    /** TTS engine initialized (or failed); a non-empty [message] describes a problem. */
    fun onTtsReady(ok: Boolean, message: String)
    /** Supertonic engine initialized (or failed). */
    fun onSupertonicReady(ok: Boolean, message: String)
    /** Any utterance started speaking. */
    fun onSpeakingStarted()
    /** Speaking fully finished (including when queued utterances complete). */
    fun onSpeakingDone()
    /** Live output level (0..1) of the voice currently playing, for lip-sync. */
    fun onSpeechLevel(level: Float) {}
}
