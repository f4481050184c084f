/*
 * Holds the agenda mini-app's screen state in one `AgendaState` flow and drives every change to
 * it. `AgendaRepo` supplies calendar events and to-dos for the selected day. Free text becomes a
 * `Draft` in two steps: `WhenParser` builds it at once, then `MiniAi` may refine it through
 * `AgendaAi`. `save` writes the draft as a task or a calendar event. `summarizeDay` streams a
 * briefing that `MiniVoice` can read aloud. `understand` and `summarizeDay` share the single `job`
 * slot, so only one of these model calls runs at a time, and both need the model phase set by
 * `init` to be READY.
 */
package com.calteto.arka.launcher.miniapps.agenda

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.calteto.arka.launcher.miniapps.MiniAi
import com.calteto.arka.launcher.miniapps.MiniVoice
import com.calteto.arka.launcher.miniapps.ModelPhase
import com.calteto.arka.launcher.miniapps.reader.plainText
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

class AgendaViewModel(app: Application) : AndroidViewModel(app) {

    private val repo = AgendaRepo(app.applicationContext)
    private val ai = MiniAi(app)
    /**
     * The callback copies the voice engine's speaking flag into state, which `toggleSpeak` uses to
     * decide between stopping and speaking.
     */
    private val voice = MiniVoice(app) { speaking ->
        _state.update { it.copy(speaking = speaking) }
    }

    private val _state = MutableStateFlow(AgendaState())
    val state: StateFlow<AgendaState> = _state

    /**
     * Shared by `understand` and `summarizeDay`, and each refuses to start while it is active.
     * `editDraft`, `cancelDraft` and `onCleared` cancel it.
     */
    private var job: Job? = null
    /**
     * Formats times with a dot separator, e.g. 09:30 becomes "09.30".
     */
    private val hm = DateTimeFormatter.ofPattern("HH.mm")

    init {
        refresh()
        viewModelScope.launch(Dispatchers.Default) {
            // If loading throws, the message is shown as an error and the phase is still recorded
            // as READY.
            val phase = try {
                ai.ensureLoaded()
            } catch (e: Exception) {
                _state.update { it.copy(error = "Gagal memuat model: ${e.message}") }
                ModelPhase.READY
            }
            // Publishes the phase together with the model's label once loading finishes or fails.
            _state.update { it.copy(phase = phase, modelLabel = ai.label) }
        }
    }

    /** Re-read the calendar and the to-do list for the selected day. */
    fun refresh() {
        viewModelScope.launch(Dispatchers.IO) {
            // The day is read when the coroutine starts, so the update below writes items for that
            // day even if the selection changes meanwhile.
            val day = _state.value.selected
            // Undated means an open to-do whose due date is null; these are kept apart from the
            // day's items.
            val undated = repo.openTodos().filter { repo.dueOf(it) == null }
            _state.update {
                it.copy(
                    canRead = repo.canRead,
                    canWrite = repo.canWrite,
                    calendarName = repo.targetCalendar()?.let { c -> c.account.ifBlank { c.name } }.orEmpty(),
                    counts = repo.counts(LocalDate.now(), 7),
                    items = repo.day(day),
                    undated = undated,
                )
            }
        }
    }

    /** Jump to a day: clear its briefing and re-read its agenda. */
    fun select(day: LocalDate) {
        _state.update {
            it.copy(
                selected = day,
                briefing = "",
                lastToggled = null,
            )
        }
        voice.stop()
        refresh()
    }

    // ------------------------------------------------------------------ compose

    fun setInput(v: String) = _state.update { it.copy(input = v, error = "") }

    fun understand() {
        val raw = _state.value.input.trim()
        if (raw.isEmpty()) return
        // Ignored while a draft reading or a briefing is still running.
        if (job?.isActive == true) return
        // The deterministic parse shows the card immediately; the model's reading
        // arrives after and refines it.
        val now = LocalDateTime.now()
        val parsed = WhenParser.parse(raw, now)
        val today = LocalDate.now()
        _state.update {
            // With a null reply, the draft comes from the parser alone, dated against today.
            it.copy(understanding = true, notice = "", draft = AgendaAi.draft(raw, null, parsed, today))
        }
        job = viewModelScope.launch(Dispatchers.Default) {
            try {
                // If the model is not ready, the job ends here and `finally` clears the flag,
                // leaving the parsed draft in place.
                if (_state.value.phase != ModelPhase.READY) return@launch
                val reply = ai.generate(AgendaAi.prompt(raw), maxTokens = 80)
                _state.update { s ->
                    if (s.draft?.source != raw) s
                    else s.copy(draft = AgendaAi.draft(raw, reply, parsed, LocalDate.now()))
                }
            } catch (_: CancellationException) {
                // editing the draft cancelled us - that is intended
            } catch (_: Exception) {
                // The parsed draft stands.
            } finally {
                // Runs on success, failure and cancellation alike, so the spinner always stops.
                _state.update { it.copy(understanding = false) }
            }
        }
    }

    /** Edit a field of the draft by hand - also the escape hatch when the model misreads. */
    fun editDraft(f: (Draft) -> Draft) {
        // Stops both the coroutine and the model's generation before applying `f`. With no draft,
        // `f` is not called and the draft stays null.
        job?.cancel(); ai.cancel(); _state.update { it.copy(understanding = false, draft = it.draft?.let(f)) }
    }

    fun cancelDraft() {
        job?.cancel(); ai.cancel(); _state.update { it.copy(understanding = false, draft = null) }
    }

    fun save() {
        val d = _state.value.draft ?: return
        // A blank title returns silently, without setting an error.
        if (d.title.isBlank()) return
        _state.update { it.copy(saving = true, error = "") }
        viewModelScope.launch(Dispatchers.IO) {
            try {
                // TASK entries go to the app's own to-do list. Every other kind needs a writable
                // calendar, and without one the thrown message becomes the error.
                val where = when (d.kind) {
                    EntryKind.TASK -> { repo.addTask(d); "to-do ARKA" }
                    else -> {
                        val cal = repo.targetCalendar()
                            ?: throw IllegalStateException("Tidak ada kalender yang bisa ditulisi.")
                        repo.insertEvent(d, cal)
                        "kalender ${cal.account.ifBlank { cal.name }}"
                    }
                }
                _state.update {
                    it.copy(
                        saving = false, draft = null, input = "",
                        notice = "“${d.title}” disimpan ke $where.",
                        selected = d.date ?: it.selected,
                    )
                }
                refresh()
            } catch (e: SecurityException) {
                _state.update { it.copy(saving = false, error = "Izinkan akses kalender dulu.") }
            } catch (e: Exception) {
                _state.update { it.copy(saving = false, error = e.message ?: "Gagal menyimpan.") }
            }
        }
    }

    // ------------------------------------------------------------------ tasks

    fun toggleTask(id: String, done: Boolean) {
        viewModelScope.launch(Dispatchers.IO) {
            repo.setDone(id, done)
            // Remembers the new value. For example (id, true) lets `undoToggle` write false back.
            _state.update { it.copy(notice = "", lastToggled = id to done) }
            refresh()
        }
    }

    fun undoToggle() {
        val (id, was) = _state.value.lastToggled ?: return
        viewModelScope.launch(Dispatchers.IO) {
            repo.setDone(id, !was)
            _state.update { it.copy(lastToggled = null) }
            refresh()
        }
    }

    fun dismissUndo() = _state.update { it.copy(lastToggled = null) }

    // ------------------------------------------------------------------ briefing

    /** "hari ini", "besok", or the Indonesian weekday and date. */
    fun dayLabel(day: LocalDate): String {
        val today = LocalDate.now()
        // Today and tomorrow get words; any other date uses the Indonesian locale's full weekday
        // and month names.
        return when (day) {
            today -> "hari ini"
            today.plusDays(1) -> "besok"
            else -> {
                val id = Locale.forLanguageTag("id-ID")
                val pattern = "EEEE, d MMMM"
                day.format(DateTimeFormatter.ofPattern(pattern, id))
            }
        }
    }

    fun summarizeDay() {
        val s = _state.value
        if (s.phase != ModelPhase.READY || job?.isActive == true) return

        // Hand the model plain facts: title, time and place, not raw rows.
        val zone = ZoneId.systemDefault()
        fun fact(a: AgendaItem.Event): String {
            // All-day events carry "(seharian)" instead of a clock time.
            if (a.allDay) return "${a.title} (seharian)"
            // The epoch millis are shown in the system zone, e.g. a 09:30 local start becomes "jam
            // 09.30".
            val time = hm.format(Instant.ofEpochMilli(a.begin).atZone(zone))
            val place = if (a.location.isBlank()) "" else " di ${a.location}"
            return "${a.title} jam $time$place"
        }
        val events = s.items.filterIsInstance<AgendaItem.Event>().map(::fact)

        fun taskFact(task: AgendaItem.Task): String? {
            // Finished tasks are left out; a task's time is appended only when it has one.
            if (task.todo.done) return null
            val due = task.time?.let { t ->
                " jam ${hm.format(t)}"
            }.orEmpty()
            return "${task.todo.text}$due"
        }

        val tasks = (s.items.filterIsInstance<AgendaItem.Task>().mapNotNull(::taskFact) +
            (if (!s.selected.let { it == LocalDate.now() }) emptyList() else s.undated.map { it.text }))

        val label = dayLabel(s.selected)

        // The old briefing is cleared first; `onPartial` then streams text in, and the final reply
        // replaces it after `plainText`.
        _state.update { it.copy(briefingRunning = true, briefing = "") }
        job = viewModelScope.launch(Dispatchers.Default) {
            try {
                val reply = ai.generate(
                    AgendaAi.briefingPrompt(label, events, tasks),
                    maxTokens = 160, temperature = 0.6,
                    onPartial = { p -> _state.update { it.copy(briefing = p) } },
                )
                // Strip formatting from the reply before showing it.
                _state.update { it.copy(briefingRunning = false, briefing = plainText(reply)) }
            } catch (_: CancellationException) {
                // On cancel, whatever partial text was already streamed stays on screen.
                _state.update { it.copy(briefingRunning = false) }
            } catch (e: Exception) {
                _state.update { it.copy(briefingRunning = false, error = e.message ?: "Gagal merangkum.") }
            }
        }
    }

    fun toggleSpeak() {
        // Acts as a toggle: while speaking, the call stops and nothing else happens.
        if (_state.value.speaking) { voice.stop(); return }
        if (_state.value.briefing.isBlank()) return
        // Speak what is on screen, not a re-authored copy - the reader should hear
        // exactly what they just read.
        if (!voice.speak(listOf(_state.value.briefing))) {
            _state.update {
                it.copy(error = "Suara Supertonic belum terpasang. Pasang lewat pengaturan ARKA.")
            }
        }
    }

    override fun onCleared() {
        // The running job is cancelled before the voice and model it may be using are released.
        job?.cancel()
        voice.release()
        ai.release()
        super.onCleared()
    }
}
