package com.calteto.arka

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.util.Log
import java.io.File
import java.util.Locale
import java.util.concurrent.atomic.AtomicInteger
import kotlin.collections.ArrayDeque

private const val TAG = "ArkaVoice"

/**
 * Plays Arka's speech and runs speech recognition. Two voices:
 *
 *  - [ArkaTtsEngine.SUPERTONIC] — a bundled on-device voice (see [SupertonicSpeaker]),
 *    shared through [SpeakerHub]. The slider is a playback-speed multiplier.
 *  - any other engine — the phone's own TTS.
 *
 * Speaking progress is reported through [ArkaVoiceListener].
 */
class ArkaVoice(private val context: Context, private val listener: ArkaVoiceListener) {

    /**
     * Engine and recognizer callbacks are re-posted here, so the waiting queue, utteranceSeq and
     * the listener calls run on the main thread.
     */
    private val main = Handler(Looper.getMainLooper())

    private var tts: TextToSpeech? = null
    private var ttsReady = false
    private var recognizer: SpeechRecognizer? = null
    /**
     * Read and bumped only on the main thread, so every system TTS utterance gets its own id.
     */
    private var utteranceSeq = 0
    /**
     * Lines claimed but not yet finished. It goes up in speak on the caller's thread, goes down
     * only on the main thread and is reset to zero by a stop. onSpeakingDone fires when it reaches
     * zero.
     */
    private val pendingUtterances = AtomicInteger(0)

    /** Locale used for recognition and the system TTS voice. */
    var locale: Locale = Locale.forLanguageTag("id-ID")

    /** Speech rate multiplier (system TTS + Supertonic shared slider). */
    var speechRate: Float = 1.0f
        set(value) {
            field = value
            tts?.setSpeechRate(value)
            // A slider value of 1.0 gives Supertonic 1.05, and 2.0 gives 2.1.
            supertonic?.speed = value * SUPERTONIC_BASE_SPEED
            refreshPrecache()   // re-render precached lines at the new speed
        }

    /** Which voice speaks; read again for every line in [speak]. */
    @Volatile
    var engine: ArkaTtsEngine = ArkaTtsEngine.SUPERTONIC

    /** Which bundled Supertonic voice speaks (style name, e.g. `F4`). */
    var supertonicVoice: String = "F4"
        set(value) {
            field = value
            supertonic?.voice = value
            // Changing the voice invalidates the cache, so recompute it.
            refreshPrecache()
        }

    /** The live Supertonic speaker, taken from [SpeakerHub] in [startSupertonic]. */
    private var supertonic: SupertonicSpeaker? = null

    /** The model failed to initialize, so lines are no longer held waiting for it. */
    @Volatile
    private var supertonicFailed = false

    /**
     * Bumped on every [stopSpeakingInternal]. A [speak] posted under an older value
     * is dropped, so a stop also cancels lines that were about to be queued.
     */
    @Volatile
    private var speechGeneration = 0

    private val recognitionListener = object : RecognitionListener {
        override fun onReadyForSpeech(params: Bundle?) { listener.onListeningStarted() }
        override fun onBeginningOfSpeech() {}
        // Maps -2 dB and below to 0, 4 dB to 0.5, and 10 dB and above to 1.
        override fun onRmsChanged(rmsdB: Float) {
            // Normalise roughly into 0..1 for the orb visuals.
            listener.onLevel(((rmsdB + 2f) / 12f).coerceIn(0f, 1f))
        }
        override fun onBufferReceived(buffer: ByteArray?) {}
        override fun onEndOfSpeech() { listener.onLevel(0f) }
        override fun onError(error: Int) {
            listener.onLevel(0f)
            when (error) {
                // An empty final transcript tells the listener that nothing was heard, rather than
                // raising an error.
                SpeechRecognizer.ERROR_NO_MATCH,
                SpeechRecognizer.ERROR_SPEECH_TIMEOUT -> listener.onFinalTranscript("")
                SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS ->
                    listener.onListenError("Izin mikrofon belum diberikan", recoverable = false)
                SpeechRecognizer.ERROR_LANGUAGE_NOT_SUPPORTED,
                SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE ->
                    listener.onListenError("Bahasa Indonesia belum tersedia untuk pengenal suara", recoverable = false)
                // Network and server errors: the offline language pack is needed.
                SpeechRecognizer.ERROR_NETWORK,
                SpeechRecognizer.ERROR_NETWORK_TIMEOUT,
                SpeechRecognizer.ERROR_SERVER ->
                    listener.onListenError(
                        "Pengenal suara butuh paket bahasa Indonesia offline. " +
                        "Unduh di Setelan Google → Suara → Pengenalan ucapan offline.",
                        recoverable = true
                    )
                SpeechRecognizer.ERROR_RECOGNIZER_BUSY,
                SpeechRecognizer.ERROR_CLIENT ->
                    listener.onListenError("Mic sibuk", recoverable = true)
                else -> listener.onListenError("Kesalahan pengenal suara (${error})", recoverable = true)
            }
        }
        override fun onResults(results: Bundle?) {
            // Only one result is requested. A missing bundle or list gives an empty transcript.
            val text = results?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
                ?.firstOrNull().orEmpty()
            listener.onFinalTranscript(text.trim())
        }
        override fun onPartialResults(partialResults: Bundle?) {
            val text = partialResults
                ?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
                ?.firstOrNull().orEmpty()
            if (text.isNotBlank()) listener.onPartialTranscript(text)
        }
        override fun onEvent(eventType: Int, params: Bundle?) {}
    }

    /** Speechified lines waiting on a Supertonic model that is still loading. Main-thread only. */
    private val waitingForSupertonic = ArrayDeque<String>()

    private val progressListener = object : UtteranceProgressListener() {
        override fun onStart(utteranceId: String?) {
            main.post { listener.onSpeakingStarted() }
        }
        override fun onDone(utteranceId: String?) {
            // Each finished or failed utterance releases exactly one claim on the pending count.
            main.post { finishOne() }
        }
        @Deprecated("Deprecated in Java")
        override fun onError(utteranceId: String?) {
            main.post { finishOne() }
        }
        override fun onError(utteranceId: String?, errorCode: Int) {
            main.post { finishOne() }
        }
        override fun onStop(utteranceId: String?, interrupted: Boolean) {}
    }

    /** Speechified, non-blank lines from [precache]. */
    private var precacheLines: List<String> = emptyList()

    /** Run on the main thread when the shared Supertonic instance finishes initializing. */
    private fun onSupertonicLoaded(ok: Boolean) {
        supertonicFailed = !ok
        val speaker = supertonic
        // Held lines are sent in the order they arrived. On failure each one still releases its
        // claim.
        while (waitingForSupertonic.isNotEmpty()) {
            val line = waitingForSupertonic.removeFirst()
            if (ok && speaker != null) {
                speaker.enqueue(line, "id")
            } else {
                // Nothing is coming: finish these or the pending count never drops.
                finishOne()
            }
        }
        // Any precache request made while the model was loading is rendered now.
        if (ok) refreshPrecache()
    }

    /**
     * Pre-render [lines] so they can be spoken instantly. Nothing is rendered while
     * the Supertonic engine is not ready; the lines are kept and rendered once it is.
     *
     * The lines are stored *speechified* — exactly how [speak] sees them — so the
     * cached renders match what is later spoken.
     */
    fun precache(lines: List<String>) {
        // Blank lines are dropped here because speak never renders them.
        precacheLines = lines.map(::toSpoken).filter { it.isNotBlank() }
        refreshPrecache()
    }

    private fun refreshPrecache() {
        val s = supertonic
        // Does nothing until the model is ready. onSupertonicLoaded calls it again once loading
        // succeeds.
        if (s != null && s.isReady() && precacheLines.isNotEmpty()) s.precache(precacheLines)
    }

    /**
     * The normalization both [precache] and [speak] apply, so a pre-rendered line
     * and the line spoken later are identical.
     */
    private fun toSpoken(sentence: String): String =
        ArkaText.speechify(ArkaText.cleanForSpeech(ArkaText.expressionsForSpeech(sentence, expressionsOn)))

    /** Passed to [ArkaText.expressionsForSpeech] when preparing text for speech. */
    @Volatile
    var expressionsOn: Boolean = false

    /** Whether the Supertonic engine exists and is ready to speak. */
    val isSupertonicReady: Boolean get() = supertonic?.isReady() == true

    /**
     * Obtain the shared Supertonic engine from [SpeakerHub], applying the current
     * voice and speed. Does nothing if it was already obtained, unless it failed to load. Released in [release].
     */
    fun startSupertonic(dir: File) {
        // A second call keeps the first speaker and does not acquire again, unless that speaker
        // failed to load: it is given back, so a retry (after a new download) loads the model anew.
        if (supertonic != null && !supertonicFailed) return
        if (supertonic != null) SpeakerHub.release(speakerListener)
        val s = SpeakerHub.acquire(dir, speakerListener)
        // Voice and speed are applied before the speaker is stored, so it starts with the current
        // settings.
        s.voice = supertonicVoice
        s.speed = speechRate * SUPERTONIC_BASE_SPEED
        supertonic = s
    }

    val isRecognitionAvailable: Boolean get() = SpeechRecognizer.isRecognitionAvailable(context)

    fun init() {
        // The callback is posted to the main thread, so tts is already assigned when it runs. A
        // null tts means release ran first.
        tts = TextToSpeech(context.applicationContext) { status ->
            main.post {
                if (status == TextToSpeech.SUCCESS) {
                    val t = tts ?: return@post
                    val result = t.setLanguage(locale)
                    t.setSpeechRate(speechRate)
                    t.setOnUtteranceProgressListener(progressListener)
                    ttsReady = true
                    // Missing or unsupported language data still counts as ready. The voice can be
                    // used, but the message asks the user to install the language.
                    if (result == TextToSpeech.LANG_MISSING_DATA ||
                        result == TextToSpeech.LANG_NOT_SUPPORTED
                    ) {
                        listener.onTtsReady(true, "Suara Bahasa Indonesia belum terpasang. Pasang di Setelan → Text-to-speech.")
                    } else {
                        listener.onTtsReady(true, "")
                    }
                } else {
                    ttsReady = false
                    listener.onTtsReady(false, "Mesin TTS tidak tersedia")
                }
            }
        }
    }

    /** Start listening on the main thread. */
    fun startListening() {
        main.post {
            // Stop any speech first so we don't record Arka talking.
            stopSpeakingInternal()
            // The recognizer is created once and reused across sessions. release destroys it.
            val sr = recognizer ?: SpeechRecognizer.createSpeechRecognizer(context).also {
                it.setRecognitionListener(recognitionListener)
                recognizer = it
            }
            val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
                putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                putExtra(RecognizerIntent.EXTRA_LANGUAGE, locale.toLanguageTag())
                putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, locale.toLanguageTag())
                putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
                // Prefer the on-device recogniser.
                putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, true)
                // One hypothesis is enough, because onResults reads only the first.
                putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1)
                putExtra("calling_package", context.packageName)
            }
            try {
                // A start failure is reported as not recoverable.
                sr.startListening(intent)
            } catch (e: Exception) {
                Log.e(TAG, "startListening failed", e)
                listener.onListenError("Gagal membuka mikrofon: ${e.message}", recoverable = false)
            }
        }
    }

    fun stopListening() {
        main.post { recognizer?.cancel() }
    }

    /**
     * Speak [sentence] on the active [engine]. An [optional] line is skipped when
     * Supertonic is selected but not ready yet. While the Supertonic model is
     * loading, other lines are held and spoken once it lands.
     */
    fun speak(sentence: String, optional: Boolean = false) {
        val clean = toSpoken(sentence)
        // An optional line is dropped before any claim is taken, so a skipped line never touches
        // the pending count.
        if (clean.isBlank() ||
            optional && engine == ArkaTtsEngine.SUPERTONIC && !isSupertonicReady
        ) {
            return
        }
        // The claim is taken on the caller's thread, so isSpeaking is true even before the posted
        // work runs.
        pendingUtterances.incrementAndGet()
        // A line dropped by a newer generation does not call finishOne, because the stop already
        // reset the pending count to zero.
        val generation = speechGeneration
        main.post {
            // A stop issued after this line was claimed drops it.
            if (generation != speechGeneration) return@post
            if (engine == ArkaTtsEngine.SUPERTONIC) {
                val s = supertonic
                if (s != null && s.isReady()) {
                    s.enqueue(clean, "id")
                    return@post
                }
                // The model is still loading: hold the line until it lands.
                if (s != null && !supertonicFailed) {
                    waitingForSupertonic.addLast(clean)
                    return@post
                }
                // The model failed to load, or there is none at all — release the claim.
                finishOne()
            } else {
                val t = tts
                val result = if (ttsReady && t != null) {
                    // QUEUE_ADD adds the line after those already speaking instead of cutting them
                    // off.
                    t.speak(clean, TextToSpeech.QUEUE_ADD, null, "arka-${utteranceSeq++}")
                } else TextToSpeech.ERROR
                // Without SUCCESS no onDone or onError arrives, so the claim is released here.
                if (result != TextToSpeech.SUCCESS) finishOne()
            }
        }
    }

    /** Speak [text] as an optional line (skipped while Supertonic is selected but not ready). */
    fun speakNow(text: String) = speak(text, optional = true)

    fun stopSpeaking() {
        main.post { stopSpeakingInternal() }
    }

    private fun stopSpeakingInternal() {
        speechGeneration++
        waitingForSupertonic.clear()
        // The engines are stopped and onSpeakingDone is reported only if something was pending. A
        // stop while idle reports nothing.
        if (pendingUtterances.getAndSet(0) > 0) {
            tts?.stop()
            supertonic?.stop()
            listener.onSpeakingDone()
        }
    }

    val isSpeaking: Boolean get() = pendingUtterances.get() > 0

    private fun finishOne() {
        // Callbacks that arrive after a stop reset the count to zero must not push it below zero
        // or report done a second time.
        if (pendingUtterances.get() > 0) {
            val left = pendingUtterances.decrementAndGet()
            if (left == 0) listener.onSpeakingDone()
        }
    }

    fun release() {
        main.post {
            recognizer?.destroy(); recognizer = null
            // Drop our claim on the shared engine.
            if (supertonic != null) SpeakerHub.release(speakerListener)
            supertonic = null
            // With tts set to null, a late init callback finds no engine and returns early.
            tts?.stop(); tts?.shutdown(); tts = null
            ttsReady = false
        }
    }

    /**
     * The same object is passed to SpeakerHub.acquire and SpeakerHub.release.
     */
    private val speakerListener = SpeakerHub.Listener(
        // Callbacks from the shared Supertonic engine, handled on the main thread.
        onReady = { ok, detail -> main.post { onSupertonicLoaded(ok); listener.onSupertonicReady(ok, detail) } },
        onStart = { main.post { listener.onSpeakingStarted() } },
        onDone = { ok -> main.post { if (!ok) finishOne() } },
        onLevel = { level -> main.post { listener.onSpeechLevel(level) } }
    )
}

/**
 * The speed handed to the Supertonic engine is `speechRate * SUPERTONIC_BASE_SPEED`.
 * One shared slider drives both system TTS and Supertonic.
 */
const val SUPERTONIC_BASE_SPEED = 1.05f
