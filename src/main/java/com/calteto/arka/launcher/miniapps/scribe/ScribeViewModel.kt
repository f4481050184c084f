/*
 * Drives the Scribe mini-app: it records or imports audio, transcribes it clip by clip with the
 * on-device model, summarizes the transcript into a note and persists notes through ScribeStore.
 * The UI reads one StateFlow of ScribeState, and screen moves from HOME to RECORDING, WORK and
 * RESULT, falling back to HOME on cancel or failure. The single job field holds the current
 * processing coroutine, so cancelWork and onCleared can stop it together with the model's
 * generation.
 */
package com.calteto.arka.launcher.miniapps.scribe

import android.app.Application
import android.content.Context
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.calteto.arka.ArkaStore
import com.calteto.arka.launcher.miniapps.Media
import com.calteto.arka.launcher.miniapps.MiniAi
import com.calteto.arka.launcher.miniapps.MiniVoice
import com.calteto.arka.launcher.miniapps.ModelPhase
import com.calteto.arka.launcher.miniapps.reader.ReaderPrompts
import com.calteto.arka.launcher.miniapps.reader.SummaryParser
import com.calteto.arka.launcher.miniapps.reader.TextChunker
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

/**
 * Batas panjang rekaman, dalam detik.
 */
const val SCRIBE_MAX_SECONDS = 15 * 60

class ScribeViewModel(app: Application) : AndroidViewModel(app) {

  private val context: Context = app.applicationContext
  private val store = ScribeStore(context)
  private val todos = ArkaStore(context)
  private val ai = MiniAi(app)
  /**
   * The callback mirrors playback into state.speaking, which toggleSpeak reads to choose between
   * stopping and speaking.
   */
  private val voice = MiniVoice(app) { on -> _state.update { it.copy(speaking = on) } }
  private var recorder: Recorder? = null
  private var job: Job? = null

  private val _state = MutableStateFlow(ScribeState(notes = store.load()))
  val state: StateFlow<ScribeState> = _state

  init {
    // Loads the model with audio support off the main thread. If loading throws, the error is
    // shown but phase is still set to READY, and processNow checks readiness again before any
    // work.
    viewModelScope.launch(Dispatchers.Default) {
      val phase =
          try {
            ai.ensureLoaded(audio = true)
          } catch (e: Exception) {
            _state.update { it.copy(error = "Gagal memuat pendengaran model: ${e.message}") }
            ModelPhase.READY
          }
      _state.update { it.copy(phase = phase, modelLabel = ai.label) }
    }
  }

  /** Mulai merekam. Rekaman berhenti sendiri di menit batas - tak ada jalur tanpa akhir. */
  fun startRecording() {
    // Ignores the call while a recording runs or a processing job is still active, so only one
    // pipeline exists at a time.
    if (recorder?.isRunning == true || job?.isActive == true) return
    // onLevel feeds the meter and elapsed seconds into state, and maxSeconds makes the recorder
    // stop itself at 900 s.
    val rec = Recorder(onLevel = { level, seconds -> _state.update { it.copy(level = level, recordedSec = seconds) } }, maxSeconds = SCRIBE_MAX_SECONDS)
    if (!rec.start()) {
      _state.update { it.copy(error = "Mikrofon tidak bisa dibuka.") }
      return
    }
    recorder = rec
    _state.update {
      it.copy(screen = ScribeScreen.RECORDING, level = 0f, recordedSec = 0, notice = "", error = "")
    }
    viewModelScope.launch {
      // Penjaga: begitu otomatis berhenti, langsung diproses
      while (recorder === rec && rec.isRunning) delay(500)
      if (recorder === rec && _state.value.screen == ScribeScreen.RECORDING) finishRecording()
    }
  }

  fun finishRecording() {
    val rec = recorder ?: return
    // Cleared before stopping, so a second call returns early and the guard loop exits.
    recorder = null
    viewModelScope.launch(Dispatchers.Default) {
      val pcm = rec.stop()
      process(pcm)
    }
  }

  fun cancelRecording() {
    recorder?.stop()
    recorder = null
    _state.update { it.copy(screen = ScribeScreen.HOME) }
  }

  /** Transkripsikan file audio terpilih lewat jalur yang sama dengan hasil mikrofon. */
  fun importAudio(uri: Uri) {
    // Only one decode or transcription job runs at a time; an import while one is active is
    // ignored.
    if (job?.isActive == true) return
    _state.update {
      it.copy(
          screen = ScribeScreen.WORK,
          step = "Membuka file audio…",
          progress = -1f,
          partial = "",
          notice = "",
          error = "",
      )
    }
    job =
        viewModelScope.launch(Dispatchers.Default) {
          try {
            val pcm = withContext(Dispatchers.IO) { AudioDecoder.decode(context, uri, SCRIBE_MAX_SECONDS) }
            processNow(pcm)
          } catch (_: CancellationException) {
            _state.update { it.copy(screen = ScribeScreen.HOME) }
          } catch (e: Exception) {
            _state.update {
              it.copy(
                  screen = ScribeScreen.HOME,
                  error = "Audio tidak bisa dibuka: ${e.message}",
              )
            }
          }
        }
  }

  /** PCM hasil rekaman -> potong per klip -> transkrip -> ringkas per bagian bila perlu. */
  private fun process(pcm: ByteArray) {
    job =
        viewModelScope.launch(Dispatchers.Default) {
          try {
            processNow(pcm)
          } catch (_: CancellationException) {
            _state.update { it.copy(screen = ScribeScreen.HOME) }
          } catch (e: Exception) {
            _state.update {
              it.copy(
                  screen = ScribeScreen.HOME,
                  error = e.message ?: "Gagal memproses rekaman.",
              )
            }
          }
        }
  }

  private suspend fun processNow(pcm: ByteArray) {
    // 32000 byte PCM per detik
    val total = pcm.size / ScribeAudio.BYTES_PER_SECOND
    if (total < 1) {
      _state.update { it.copy(screen = ScribeScreen.HOME, error = "Rekaman terlalu pendek.") }
      return
    }
    // Both the cached phase and a fresh ensureLoaded must be READY. Otherwise error() throws, and
    // the catch in process or importAudio shows the message.
    if (_state.value.phase != ModelPhase.READY || ai.ensureLoaded(audio = true) != ModelPhase.READY) {
      error("Model belum siap. Buka ARKA sekali lalu coba lagi.")
    }

    val clips = ScribeAudio.clips(pcm)
    val segments = mutableListOf<Segment>()
    for ((index, clip) in clips.withIndex()) {
      // Offsets come from the clip index, so skipped silent clips still leave later segments at
      // their true start times.
      val offset = index * ScribeAudio.CLIP_SECONDS
      // Progress reserves one extra step for the summary. With 4 clips it reads 0, 0.2, 0.4 and
      // 0.6 while listening, and 0.8 while summarizing.
      _state.update {
        it.copy(
            screen = ScribeScreen.WORK,
            step =
                "Mendengarkan ${ScribeAudio.stamp(offset)} dari ${ScribeAudio.stamp(total)}…",
            progress = index / (clips.size + 1f),
            partial = "",
        )
      }
      if (ScribeAudio.silent(clip)) continue // hening: hemat satu panggilan model
      val reply =
          ai.generate(
              prompt = ScribePrompts.TRANSCRIBE,
              maxTokens = 300,
              temperature = 0.1,
              audio = listOf(Media.wav(clip)),
              onPartial = { p -> _state.update { it.copy(partial = p) } },
          )
      val text = ScribeParser.clip(reply)
      if (text.isNotEmpty()) segments.add(Segment(offset, text))
    }
    if (segments.isEmpty()) {
      _state.update {
        it.copy(screen = ScribeScreen.HOME, error = "Tidak terdengar ucapan di rekaman ini.")
      }
      return
    }

    // Transkrip lebih dari 5000 karakter dibagi per bagian; tiap bagian jadi poin dulu,
    // baru digabung.
    _state.update { it.copy(step = "Menyusun ringkasan dan tindakan…", progress = clips.size / (clips.size + 1f), partial = "") }
    var transcript = segments.joinToString("\n") { it.text }
    if (transcript.length > TextChunker.CHUNK_CHARS) {
      val parts = TextChunker.chunks(transcript)
      val collected = mutableListOf<String>()
      parts.forEachIndexed { index, part ->
        val reply = ai.generate(ReaderPrompts.part(part, index + 1, parts.size), maxTokens = 220)
        collected.addAll(SummaryParser.bullets(reply))
      }
      // The merged bullets, written as "- " lines, stand in for the raw transcript in the summary
      // prompt, while the note still keeps the full segments.
      transcript = collected.joinToString("\n") { "- $it" }
    }
    val summaryReply =
        ai.generate(
            prompt = ScribePrompts.summary(transcript),
            maxTokens = 420,
            onPartial = { p -> _state.update { it.copy(partial = p) } },
        )
    val summary = ScribeParser.parse(summaryReply)
    val note =
        ScribeNote(
            id = UUID.randomUUID().toString(),
            title =
                summary.title.ifBlank {
                  "Rekaman ${SimpleDateFormat("d MMM, HH.mm", Locale.forLanguageTag("id-ID")).format(Date())}"
                },
            createdAt = System.currentTimeMillis(),
            durationSec = total,
            segments = segments,
            points = summary.points,
            actions = summary.actions,
        )
    // The new note goes first. The store and the state both keep only the first MAX, so the oldest
    // note drops off.
    val notes = listOf(note) + _state.value.notes
    store.save(notes)
    _state.update {
      it.copy(
          screen = ScribeScreen.RESULT,
          notes = notes.take(ScribeStore.MAX),
          current = note,
          partial = "",
      )
    }
  }

  fun cancelWork() {
    // Stops both the coroutine and the model's current generation; the job's cancellation handler
    // then returns to HOME.
    job?.cancel()
    ai.cancel()
  }

  fun open(id: String) {
    _state.update {
      val note = it.notes.firstOrNull { n -> n.id == id }
      it.copy(screen = ScribeScreen.RESULT, current = note, notice = "")
    }
  }

  fun delete(id: String) {
    val notes = _state.value.notes.filterNot { it.id == id }
    store.save(notes)
    voice.stop()
    _state.update { it.copy(screen = ScribeScreen.HOME, notes = notes, current = null) }
  }

  /** Lempar tindakan ke manajer to-do ARKA. */
  fun addTodo(index: Int?) {
    val note = _state.value.current ?: return
    // With an index, only that action is taken. With null, every action not yet in added is taken,
    // so 3 actions with added {1} give [0, 2].
    val picks =
        index?.let { listOf(it) }
            ?: note.actions.indices.filter { it !in note.added }
    if (picks.isEmpty()) return
    val updated = note.copy(added = note.added + picks)
    // The state is updated before the to-dos are written, so a quick second call sees these indices.
    val notes = _state.value.notes.map { n -> if (n.id == note.id) updated else n }
    store.save(notes)
    _state.update {
      it.copy(
          notes = notes,
          current = updated,
          notice = "${picks.size} tindakan masuk ke to-do ARKA.",
      )
    }
    // The to-do entries are written on IO afterwards, from the indices captured in picks.
    viewModelScope.launch(Dispatchers.IO) {
      for (i in picks) todos.addTodo(note.actions[i], "")
    }
  }

  fun toggleSpeak() {
    if (_state.value.speaking) {
      voice.stop()
      return
    }
    val note = _state.value.current ?: return
    // Reads the title followed by each summary point. A false return is reported as the voice not
    // being installed.
    val ok = voice.speak(listOf("${note.title}.") + note.points)
    if (!ok) _state.update { it.copy(error = "Suara Supertonic belum terpasang. Pasang lewat pengaturan ARKA.") }
  }

  /** Back fisik layar: true bila mini-app menanganinya, bukan menutup mini-app. */
  fun back(): Boolean =
      when (_state.value.screen) {
        // Returning false on HOME lets the host close the mini-app; every other screen handles
        // back itself.
        ScribeScreen.HOME -> false
        ScribeScreen.RECORDING -> { cancelRecording(); true }
        ScribeScreen.WORK -> { cancelWork(); true }
        ScribeScreen.RESULT -> { voice.stop(); _state.update { it.copy(screen = ScribeScreen.HOME, current = null, notice = "") }; true }
      }

  /**
   * Stops recording and work, then releases the voice and model resources.
   */
  override fun onCleared() {
    recorder?.stop()
    job?.cancel()
    voice.release()
    ai.release()
    super.onCleared()
  }
}
