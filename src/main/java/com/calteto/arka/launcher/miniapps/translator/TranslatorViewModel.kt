/*
 * Runs a two-way voice and text translator between Indonesian and a selectable language, holding
 * all screen data in one TranslatorState flow. A spoken turn goes from toggleRecording to
 * Recorder, then stopRecording passes the audio to MiniAi with a TranslatorPrompts prompt,
 * TranslatorParser splits the reply, and addTurn appends the turn and may speak it through
 * MiniVoice. Typed text takes the same path through translateText. The `recording` and `working`
 * fields in the state, together with the `recorder` and `job` fields, ensure only one recording or
 * translation runs at a time, and cancel undoes both. The language and auto-speak choices persist
 * in SharedPreferences.
 */
package com.calteto.arka.launcher.miniapps.translator

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.calteto.arka.launcher.miniapps.Media
import com.calteto.arka.launcher.miniapps.MiniAi
import com.calteto.arka.launcher.miniapps.MiniVoice
import com.calteto.arka.launcher.miniapps.ModelPhase
import com.calteto.arka.launcher.miniapps.copyText
import com.calteto.arka.launcher.miniapps.scribe.Recorder
import com.calteto.arka.launcher.miniapps.scribe.ScribeAudio
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

// ================================= ViewModel ================================

/** Length of one listening turn, in seconds. */
private const val TURN_SECONDS = 30

/**
 * ViewModel that owns the model, voice and recorder for one translator screen and changes state
 * only through _state.update.
 */
class TranslatorViewModel(app: Application) : AndroidViewModel(app) {

    private val context = app.applicationContext
    /**
     * Holds two keys, "lang" (a Lang constant name) and "auto_speak", which setLang,
     * toggleAutoSpeak and the initial state read and write.
     */
    private val prefs: SharedPreferences = app.applicationContext
        .getSharedPreferences("juru_bahasa", Context.MODE_PRIVATE)
    private val ai = MiniAi(app)
    private val voice = MiniVoice(app) { value ->
        _state.update {
            it.copy(speaking = value)
        }
    }

    /**
     * A stored language name that is not a Lang constant makes valueOf throw, and runCatching
     * turns that into Lang.EN; auto-speak defaults to true.
     */
    private val _state = MutableStateFlow(
        TranslatorState(
            lang = runCatching {
                Lang.valueOf(prefs.getString("lang", Lang.EN.name) ?: Lang.EN.name)
            }.getOrDefault(Lang.EN),
            autoSpeak = prefs.getBoolean("auto_speak", true)
        )
    )
    val state: StateFlow<TranslatorState> = _state

    /**
     * Identifies the current recording; the watcher loop compares against it to tell whether its
     * own recording is still active.
     */
    private var recorder: Recorder? = null
    private var job: Job? = null
    /**
     * Turn ids start at 1 and rise by one per added turn; clear does not reset them.
     */
    private var nextId = 1L

    init {
        // Loads the model with audio support off the main thread; until this finishes, phase is
        // not READY and recording and translating are refused.
        viewModelScope.launch(Dispatchers.Default) {
            val phase = try {
                ai.ensureLoaded(audio = true)
            } catch (e: Exception) {
                _state.update {
                    it.copy(
                        note = "Gagal memuat model: ${e.message}"
                    )
                }
                // On a load failure the error is shown as a note and phase is still set to READY,
                // so the controls are not blocked.
                ModelPhase.READY
            }
            _state.update {
                it.copy(
                    phase = phase,
                    modelLabel = ai.label
                )
            }
        }
    }

    fun setLang(lang: Lang) {
        prefs.edit().putString("lang", lang.name).apply()
        _state.update {
            it.copy(
                lang = lang,
                note = if (lang.canSpeak) {
                    ""
                } else {
                    "Suara bahasa ${lang.label} belum tersedia; terjemahan tampil sebagai teks."
                }
            )
        }
    }

    fun toggleAutoSpeak() {
        val enabled = !_state.value.autoSpeak
        prefs.edit().putBoolean("auto_speak", enabled).apply()
        if (!enabled) {
            voice.stop()
        }
        _state.update {
            it.copy(autoSpeak = enabled)
        }
    }

    /**
     * Returns (source, target) model names: for Side.ME with a given lang, this is ("Indonesia",
     * lang.nameForModel); for any other side the pair is reversed.
     */
    private fun names(side: Side, lang: Lang): Pair<String, String> {
        return when (side) {
            Side.ME -> "Indonesia" to lang.nameForModel
            else -> lang.nameForModel to "Indonesia"
        }
    }

    /**
     * Tapping the side that is already recording stops it and sends the audio for translation;
     * otherwise a new recording starts for that side.
     */
    fun toggleRecording(side: Side) {
        val current = _state.value
        if (current.recording == side) {
            stopRecording()
            return
        }
        // A tap is ignored while another side records, a translation runs, or the model is not
        // READY.
        if (
            current.recording != null ||
            current.working != null ||
            current.phase != ModelPhase.READY
        ) {
            return
        }

        // Speech that is still playing is stopped before listening begins.
        voice.stop()
        val activeRecorder = Recorder(
            onLevel = { level, seconds ->
                _state.update {
                    it.copy(
                        level = level,
                        recordedSec = seconds
                    )
                }
            },
            maxSeconds = TURN_SECONDS
        )
        // If the microphone cannot start, only a note is set and no recording state is entered.
        if (!activeRecorder.start()) {
            _state.update {
                it.copy(note = "Mikrofon tidak bisa dibuka.")
            }
            return
        }

        recorder = activeRecorder
        _state.update {
            it.copy(
                recording = side,
                level = 0f,
                recordedSec = 0,
                note = ""
            )
        }
        // Checks every 300 ms and stops when the recorder stops running by itself (it is capped at
        // TURN_SECONDS) or when `recorder` no longer points to it; it calls stopRecording only in
        // the first case, so a manual stop or cancel is not repeated.
        viewModelScope.launch {
            while (recorder == activeRecorder && activeRecorder.isRunning) {
                delay(300L)
            }
            if (recorder == activeRecorder) {
                stopRecording()
            }
        }
    }

    /**
     * Clears `recorder` first, which ends the watcher loop, and moves the side from `recording` to
     * `working` before the slow stop and model call run on Default.
     */
    private fun stopRecording() {
        val activeRecorder = recorder ?: return
        val side = _state.value.recording ?: return
        recorder = null
        _state.update {
            it.copy(
                recording = null,
                working = side,
                level = 0f
            )
        }
        job = viewModelScope.launch(Dispatchers.Default) {
            val wav = activeRecorder.stop()
            // Audio under 16000 in size, or audio that ScribeAudio judges silent, ends the turn
            // with a note and no model call.
            if (wav.size < 16000 || ScribeAudio.silent(wav)) {
                _state.update {
                    it.copy(
                        note = "Tidak terdengar suara. Tekan tombol, bicara, lalu tekan lagi.",
                        working = null
                    )
                }
                return@launch
            }
            // The language is read now, so a language change made during recording applies to this
            // turn.
            val lang = _state.value.lang
            val (from, to) = names(side, lang)
            _state.update {
                it.copy(
                    partial = ""
                )
            }
            try {
                // Streams partial output into `partial` for live display; the reply is capped at
                // 300 tokens with a low temperature.
                val text = ai.generate(
                    prompt = TranslatorPrompts.fromAudio(from, to),
                    maxTokens = 300,
                    temperature = 0.2,
                    audio = listOf(Media.wav(wav)),
                    onPartial = { partial ->
                        _state.update {
                            it.copy(partial = partial)
                        }
                    }
                )
                // The audio reply carries both the transcript and its translation, which the
                // parser separates.
                val translation = TranslatorParser.audio(text)
                addTurn(side, lang, translation.original, translation.translated)
            } catch (e: CancellationException) {
                // Cancelled by the user: nothing to report.
            } catch (e: Exception) {
                _state.update {
                    it.copy(
                        note = e.message ?: "Gagal menerjemahkan."
                    )
                }
            } finally {
                // Runs on success, failure and cancellation, so `working` is always released and
                // the live text cleared.
                _state.update {
                    it.copy(partial = "", working = null)
                }
            }
        }
    }

    fun toggleTyping() {
        _state.update {
            it.copy(typing = !it.typing)
        }
    }

    fun setTextSide(side: Side) {
        _state.update {
            it.copy(textSide = side)
        }
    }

    fun setText(value: String) {
        _state.update {
            it.copy(text = value)
        }
    }

    /**
     * Trims the input and does nothing if it is empty, if a translation is running, or if the
     * model is not READY; recording is not checked here.
     */
    fun translateText() {
        val current = _state.value
        val original = current.text.trim()
        if (original.isEmpty()) {
            return
        }
        if (current.working != null || current.phase != ModelPhase.READY) {
            return
        }

        val side = current.textSide
        val (from, to) = names(side, current.lang)
        // The input box is emptied at once, while the trimmed text is kept in `original` for the
        // prompt and the turn.
        _state.update {
            it.copy(
                working = side,
                partial = "",
                text = "",
                note = ""
            )
        }
        job = viewModelScope.launch(Dispatchers.Default) {
            try {
                val text = ai.generate(
                    prompt = TranslatorPrompts.fromText(original, from, to),
                    maxTokens = 400,
                    temperature = 0.2,
                    onPartial = { partial ->
                        _state.update {
                            it.copy(partial = partial)
                        }
                    }
                )
                // Uses the language from the snapshot taken at the call, unlike the audio path,
                // which reads it after recording.
                addTurn(
                    side,
                    current.lang,
                    original,
                    TranslatorParser.text(text)
                )
            } catch (e: CancellationException) {
                // Cancelled by the user: nothing to report.
            } catch (e: Exception) {
                _state.update {
                    it.copy(
                        note = e.message ?: "Gagal menerjemahkan."
                    )
                }
            } finally {
                _state.update {
                    it.copy(partial = "", working = null)
                }
            }
        }
    }

    /**
     * A blank translation adds no turn and sets a note instead; otherwise the turn gets the next
     * id and is spoken if auto-speak is on.
     */
    private fun addTurn(
        side: Side,
        lang: Lang,
        original: String,
        translated: String
    ) {
        if (translated.isBlank()) {
            _state.update {
                it.copy(note = "Tidak ada yang bisa diterjemahkan.")
            }
            return
        }
        val turn = Turn(
            id = nextId++,
            side = side,
            lang = lang,
            original = original,
            translated = translated
        )
        _state.update { current ->
            current.copy(turns = current.turns + turn)
        }
        if (_state.value.autoSpeak) {
            speak(turn)
        }
    }

    /**
     * A ME turn's translation is in the chosen language, so it uses lang.tts only when canSpeak is
     * true; any other side's translation is Indonesian and uses "id". For example, a ME turn whose
     * lang has canSpeak false gets only a note.
     */
    fun speak(turn: Turn) {
        val voiceId = when (turn.side) {
            Side.ME -> if (turn.lang.canSpeak) {
                turn.lang.tts
            } else {
                null
            }
            else -> "id"
        }
        if (voiceId == null) {
            _state.update {
                it.copy(
                    note = "Suara bahasa ${turn.lang.label} belum tersedia."
                )
            }
            return
        }

        voice.stop()
        // A false return from speak is reported as the voice not being installed.
        if (!voice.speak(listOf(turn.translated), voiceId)) {
            _state.update {
                it.copy(
                    note = "Suara Supertonic belum terpasang. Pasang lewat pengaturan ARKA."
                )
            }
        }
    }

    fun stopSpeaking() {
        voice.stop()
    }

    /** Hentikan semuanya: rekaman, terjemahan yang berjalan, dan suara. */
    fun stopAll() {
        cancel()
        stopSpeaking()
    }

    fun copy(turn: Turn) {
        copyText(context, turn.translated)
    }

    /**
     * Removes all turns and the note, and stops playback; the language, the auto-speak choice and
     * nextId stay.
     */
    fun clear() {
        voice.stop()
        _state.update {
            it.copy(
                turns = emptyList(),
                note = ""
            )
        }
    }

    /**
     * Stops the recorder and clears `recorder` so the watcher exits without calling stopRecording,
     * cancels the coroutine and the model call, then resets `recording`, `working` and `partial`
     * in state.
     */
    fun cancel() {
        recorder?.stop()
        recorder = null
        job?.cancel()
        ai.cancel()
        _state.update {
            it.copy(
                recording = null,
                working = null,
                partial = ""
            )
        }
    }

    /**
     * Calls cancel before releasing the voice and model, so no running job is still using them
     * when they are released.
     */
    override fun onCleared() {
        cancel()
        voice.release()
        ai.release()
        super.onCleared()
    }
}
