/*
 * Backs the AI Music screen with a single MusicState flow that every action changes by copying. A
 * loop started in init polls the job record in MusicStore about once a second and samples the
 * playback position, turning finished, failed, cancelled or stale jobs into notices and then
 * clearing the record. Form setters clamp input; generate hands a SongRequest to MusicService only
 * when state, caption, model phase and EngineHub allow it. Model files come from a cancellable
 * download coroutine, lyrics from a temporary MiniAi instance, and playback from one MediaPlayer
 * at a time. Install status, storage and the song list load only when refresh is called.
 */
package com.calteto.arka.launcher.miniapps.music

import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.content.Intent
import android.media.MediaPlayer
import android.os.SystemClock
import androidx.core.content.FileProvider
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.calteto.arka.EngineHub
import com.calteto.arka.launcher.miniapps.MiniAi
import com.calteto.arka.launcher.miniapps.ModelPhase
import java.io.File
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * State and actions for AI Music. Generation runs in [MusicService]; songs are
 * listed from [MusicStore] and played with [MediaPlayer].
 */
class MusicViewModel(app: Application) : AndroidViewModel(app) {
    private val context = app.applicationContext
    private val _state = MutableStateFlow(MusicState())
    val state: StateFlow<MusicState> = _state

    /**
     * Kept so onCleared can cancel a lyrics request that is still running.
     */
    private var lyricsJob: kotlinx.coroutines.Job? = null
    private var download: kotlinx.coroutines.Job? = null
    /**
     * Assigned only after a song has prepared and started; released and nulled by stop.
     */
    private var player: MediaPlayer? = null

    init {
        // Runs for the life of viewModelScope and ends when the scope is cancelled. Each pass
        // mirrors the job first, then copies the player position; failures while reading the
        // position are swallowed so the loop keeps going.
        viewModelScope.launch(Dispatchers.IO) {
            while (true) {
                pollJob()
                player?.let { m ->
                    runCatching { _state.update { s -> s.copy(positionMs = m.currentPosition) } }
                }
                delay(1_000)
            }
        }
    }

    fun refresh() {
        viewModelScope.launch(Dispatchers.IO) {
            val installed = MusicAssets.isInstalled(context)
            // Support is judged only by whether the native synth library file is present in the
            // app's native library directory.
            val synthLib = File(context.applicationInfo.nativeLibraryDir, "libacestep_synth.so").isFile
            _state.update {
                it.copy(
                    phase = when {
                        // A download in progress keeps its phase, so a refresh mid-download does
                        // not flip the screen to READY or NEED_DOWNLOAD.
                        it.phase == MusicPhase.DOWNLOADING -> it.phase
                        installed -> MusicPhase.READY
                        else -> MusicPhase.NEED_DOWNLOAD
                    },
                    downloaded = MusicAssets.downloadedBytes(context),
                    freeBytes = MusicAssets.freeBytes(context),
                    supported = synthLib,
                    songs = MusicStore.songs(context),
                    engineBusy = EngineHub.inUse(),
                    freeRam = freeRam(),
                )
            }
            // Also picks up a job that finished or failed while the screen was away.
            pollJob()
        }
    }

    /** Mirrors generation progress out of [MusicStore] and surfaces a crash note. */
    private fun pollJob() {
        val job = MusicStore.job(context)
        val previous = _state.value.job
        // DONE is checked first. The second branch handles every ended or stale job. Any other
        // change, including the record disappearing, is simply copied into state.
        when {
            job?.state == JobState.DONE -> {
                // Clearing the record makes the next poll fall through to the last branch, so the
                // finish notice is not raised twice.
                MusicStore.clearJob(context)
                _state.update {
                    it.copy(job = null, songs = MusicStore.songs(context),
                        notice = "Lagu selesai. Putar di bawah.", error = "")
                }
            }
            job != null && (job.state == JobState.FAILED || job.state == JobState.CANCELLED ||
                job.stale) -> {
                MusicStore.clearJob(context)
                val error = when {
                    // A user cancel is not an error; it shows only the notice "Dibatalkan."
                    job.state == JobState.CANCELLED -> ""
                    job.stale -> "Pembuatan lagu terhenti (aplikasi ditutup sistem). Coba lagi."
                    else -> job.error ?: "Gagal membuat lagu."
                }
                _state.update {
                    it.copy(
                        job = null, error = error,
                        notice = if (job.state == JobState.CANCELLED) "Dibatalkan." else "",
                        // Refill a blank caption and lyrics from the ended request.
                        caption = it.caption.ifBlank { job.request.caption },
                        lyrics = it.lyrics.ifBlank { job.request.lyrics },
                    )
                }
            }
            // Writes only on change, so an unchanged job does not touch the flow every second.
            job != previous -> _state.update { it.copy(job = job) }
        }
    }

    // ── Form ───────────────────────────────────────────────────────

    fun setTitle(value: String) = _state.update { it.copy(title = value.take(80)) }

    /**
     * Clears any error because generate refuses a blank caption and the caption is the field the
     * user fixes.
     */
    fun setCaption(value: String) =
        _state.update { it.copy(caption = value.take(600), error = "") }

    fun setLyrics(value: String) = _state.update { it.copy(lyrics = value.take(3000)) }

    fun setInstrumental(value: Boolean) = _state.update { it.copy(instrumental = value) }

    /**
     * Kept within MIN_SEC..MAX_SEC, so 5 becomes 10 and 400 becomes 300.
     */
    fun setDuration(value: Int) =
        _state.update { it.copy(durationSec = value.coerceIn(MIN_SEC, MAX_SEC)) }

    fun setVoice(value: Voice) = _state.update { it.copy(voice = value) }

    fun setLanguage(value: String) = _state.update { it.copy(language = value) }

    fun preset(caption: String) = _state.update { it.copy(caption = caption, error = "") }

    // ── Lyrics ─────────────────────────────────────────────────────

    /** Asks the chat model for lyrics matching the style. Releases its RAM after. */
    fun writeLyrics() {
        // A snapshot taken before launch; the prompt uses these values even if the form changes
        // while the model runs.
        val s = _state.value
        // One lyrics request at a time, and none while a song is being generated.
        if (s.writingLyrics || s.running) return
        _state.update { it.copy(writingLyrics = true, notice = "", error = "") }
        lyricsJob = viewModelScope.launch(Dispatchers.IO) {
            val ai = MiniAi(context)
            try {
                // The finally block still runs on this early return, so the model is released and
                // writingLyrics is reset.
                if (ai.ensureLoaded() == ModelPhase.NO_MODEL) {
                    _state.update { it.copy(error = "Model ARKA belum diunduh. Buka ARKA sekali untuk mengunduhnya.") }
                    return@launch
                }
                // Only "id" selects Indonesian; any other language code asks for English.
                val language = if (s.language == "id") "bahasa Indonesia" else "English"
                // Examples: 30 s asks for one verse and one chorus, 60 s asks for four sections,
                // and 120 s adds a bridge for six.
                val sectionGuide = when {
                    // Fewer sections for shorter songs.
                    s.durationSec <= 30 -> "Cukup satu [Verse] (4 baris) dan satu [Chorus] (4 baris). "
                    s.durationSec <= 90 -> "Pakai [Verse], [Chorus], [Verse], [Chorus]; tiap bagian 4 baris. "
                    else -> "Pakai [Verse], [Chorus], [Verse], [Chorus], [Bridge], [Chorus]; " +
                        "tiap bagian 4 baris. "
                }
                val duet = if (s.voice == Voice.DUET) {
                    "Ini lagu duet cowok dan cewek; tandai bagiannya, misalnya [Verse - cowok] " +
                        "dan [Verse - cewek]. "
                } else {
                    ""
                }
                val prompt = "Tulis lirik lagu pendek dalam $language untuk lagu sekitar " +
                    "${s.durationSec} detik dengan gaya: ${s.caption.ifBlank { "pop ceria" }}." +
                    (if (s.title.isNotBlank()) " Judul: ${s.title}." else "") +
                    " Pakai penanda bagian dalam kurung siku, misalnya [Verse] dan [Chorus]. " +
                    sectionGuide + duet +
                    "Tulis lirik saja, tanpa penjelasan."
                // Room for the section count the prompt asks for.
                val tokenLimit = if (s.durationSec <= 60) 260 else 520
                // The token budget follows duration: 45 s gets 260 tokens and 120 s gets 520.
                val raw = ai.generate(prompt, tokenLimit, 0.8)
                // Drop any preamble; keep from the first line starting with a section tag.
                val cleaned = raw.lines()
                    .dropWhile { !it.trim().startsWith("[") }
                    .joinToString("\n").trim()
                    .ifBlank { raw.trim() }
                _state.update {
                    // Capped at 3000 like setLyrics. Writing lyrics also turns instrumental off so
                    // generate sends them.
                    it.copy(lyrics = cleaned.take(3000), instrumental = false,
                        notice = "Lirik dari ARKA. Silakan diedit.")
                }
            } catch (ce: CancellationException) {
                // Rethrown so coroutine cancellation is not reported to the user as a lyrics
                // failure.
                throw ce
            } catch (e: Exception) {
                _state.update { it.copy(error = "Gagal menulis lirik: ${e.message}") }
            } finally {
                // Releases the model and waits for the engine to close before clearing
                // writingLyrics, so engineBusy reads the freed state. Runs on success, error and
                // cancellation.
                ai.release()
                EngineHub.awaitClosed()
                _state.update { it.copy(writingLyrics = false, engineBusy = EngineHub.inUse()) }
            }
        }
    }

    // ── Generation ─────────────────────────────────────────────────

    fun generate() {
        val s = _state.value
        // Silently ignores calls that are already running, have no style text, or have models that
        // are not READY.
        if (s.running || s.caption.isBlank() || s.phase != MusicPhase.READY) return
        // Never overlap with the other engines: refuse and tell the user what to do.
        if (EngineHub.inUse()) {
            _state.update {
                it.copy(engineBusy = true,
                    error = "ARKA sedang memakai RAM. Tutup layar ARKA dulu, lalu coba lagi.")
            }
            return
        }
        // Stop playback before generating.
        stop()
        MusicService.start(
            context,
            SongRequest(
                title = s.title.trim(),
                caption = s.caption.trim(),
                lyrics = if (s.instrumental) "" else s.lyrics.trim(),
                durationSec = s.durationSec,
                language = s.language,
                voice = s.voice.id,
            ),
        )
        // Reflect the new job immediately.
        _state.update { it.copy(job = MusicStore.job(context), notice = "", error = "") }
    }

    fun cancel() = MusicService.cancel(context)

    // ── Download ───────────────────────────────────────────────────

    fun download() {
        // A second tap while a download is active does nothing.
        if (download?.isActive == true) return
        // Refuses when free space is below what MusicAssets reports as needed; gb formats that
        // amount for the message.
        if (MusicAssets.freeBytes(context) < MusicAssets.neededBytes(context)) {
            _state.update { it.copy(error = "Ruang penyimpanan kurang. Kosongkan dulu sampai sisa ≥ ${gb(MusicAssets.neededBytes(context))}.") }
            return
        }
        _state.update { it.copy(phase = MusicPhase.DOWNLOADING, error = "") }
        download = viewModelScope.launch(Dispatchers.IO) {
            // Speed is measured from the bytes already on disk, so a resumed download does not
            // count earlier bytes as new.
            var lastAt = SystemClock.elapsedRealtime()
            var lastBytes = MusicAssets.downloadedBytes(context)
            try {
                MusicAssets.download(context) { got, size ->
                    val now = SystemClock.elapsedRealtime()
                    // Progress is throttled to about once a second. Example: 3,000,000 → 5,000,000
                    // bytes over 1,250 ms gives 2,000,000 × 1000 / 1250 = 1,600,000 B/s.
                    if (now - lastAt >= 1_000) {
                        val speed = (got - lastBytes) * 1_000 / (now - lastAt)
                        lastAt = now
                        lastBytes = got
                        _state.update { it.copy(downloaded = got, total = size, speedBps = speed) }
                    }
                }
                _state.update {
                    it.copy(
                        phase = MusicPhase.READY, downloaded = it.total,
                        freeBytes = MusicAssets.freeBytes(context),
                        notice = "Model siap. Pilih gaya musik dan buat lagu pertama.",
                    )
                }
            } catch (ce: CancellationException) {
                // Reached through pauseDownload. It is not rethrown because the coroutine ends
                // here anyway, and the state notes that the download can continue.
                _state.update {
                    it.copy(phase = MusicPhase.NEED_DOWNLOAD,
                        downloaded = MusicAssets.downloadedBytes(context),
                        notice = "Unduhan dijeda; lanjutkan kapan saja.")
                }
            } catch (e: Exception) {
                _state.update {
                    it.copy(phase = MusicPhase.NEED_DOWNLOAD,
                        downloaded = MusicAssets.downloadedBytes(context),
                        error = "Unduhan gagal: ${e.message}")
                }
            }
        }
    }

    /**
     * Cancels the download coroutine; its catch block moves the phase back to NEED_DOWNLOAD.
     */
    fun pauseDownload() = download?.cancel()

    fun deleteModels() {
        // Don't delete models under a running generation.
        if (_state.value.running) return
        MusicAssets.delete(context)
        // refresh recomputes the phase from what remains installed.
        refresh()
    }

    // ── Library & playback ─────────────────────────────────────────

    /** Play/pause/switch — one song at a time. */
    fun toggle(song: Song) {
        // Same song: pause or resume. paused is read after the toggle, so it matches the player's
        // new state.
        if (_state.value.playing == song.id) {
            player?.let { m ->
                if (m.isPlaying) m.pause() else m.start()
                _state.update { s -> s.copy(paused = !m.isPlaying, positionMs = m.currentPosition) }
            }
            return
        }
        // Any other song releases the current player first, so only one plays.
        stop()
        val mp = MediaPlayer()
        runCatching {
            mp.apply {
                setDataSource(MusicStore.mp3(context, song.id).path)
                // When a track ends, stop releases the player and resets the playback fields.
                setOnCompletionListener { stop() }
                prepare()
                start()
                player = this
            }
        }.onSuccess {
            _state.update { s ->
                s.copy(playing = song.id, paused = false, positionMs = 0, lengthMs = it.duration)
            }
        }.onFailure { e ->
            mp.release()
            _state.update { it.copy(error = "Tidak bisa memutar: ${e.message}") }
        }
    }

    fun stop() {
        player?.release()
        player = null
        // Resets all playback fields, so the UI shows nothing playing.
        _state.update { it.copy(playing = null, paused = false, positionMs = 0, lengthMs = 0) }
    }

    /** A chooser intent for sharing the song file. */
    fun share(song: Song): Intent {
        // The authority must match a FileProvider declared for the app, or getUriForFile throws.
        val uri = FileProvider.getUriForFile(
            context, "${context.packageName}.files", MusicStore.mp3(context, song.id),
        )
        return Intent.createChooser(
            Intent(Intent.ACTION_SEND).apply {
                type = "audio/mpeg"
                putExtra(Intent.EXTRA_STREAM, uri)
                putExtra(Intent.EXTRA_TITLE, song.title)
                // Lets the receiving app read the content URI without storage permission.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            },
            "Bagikan lagu",
        )
    }

    fun delete(song: Song) {
        // Playback is stopped before the file is deleted if this song is playing.
        if (_state.value.playing == song.id) stop()
        MusicStore.delete(context, song.id)
        // Reloaded from MusicStore, not filtered in memory.
        _state.update { it.copy(songs = MusicStore.songs(context)) }
    }

    override fun onCleared() {
        lyricsJob?.cancel()
        download?.cancel()
        // The polling loop and other viewModelScope work are cancelled by the scope itself; the
        // player needs an explicit release.
        player?.release()
        super.onCleared()
    }

    private fun freeRam(): Long {
        val mem = ActivityManager.MemoryInfo()
        context.getSystemService(ActivityManager::class.java).getMemoryInfo(mem)
        // availMem from ActivityManager.MemoryInfo, in bytes.
        return mem.availMem
    }

    companion object {
        const val MIN_SEC = 10
        const val MAX_SEC = 300

        /** Free RAM wanted for generation (~3.5 GB). */
        const val RAM_NEEDED = 3_500_000_000L

        /**
         * Decimal gigabytes with a comma separator: 3,500,000,000 gives "3,5 GB".
         */
        fun gb(bytes: Long): String =
            String.format(Locale.ROOT, "%.1f GB", bytes / 1_000_000_000.0).replace('.', ',')

        /** Rough generation time in seconds for [durationSec]. */
        fun estimateSec(durationSec: Int): Int = 60 + durationSec * 23 / 2

        /**
         * Integer math rounds to the nearest minute, at least 1. Example: 60 s gives estimateSec
         * 60 + 1380/2 = 750, then (750 + 30)/60 = 13 minutes. 10 s gives 175, then 205/60 = 3.
         */
        fun estimateMin(durationSec: Int): Int =
            ((estimateSec(durationSec) + 30) / 60).coerceAtLeast(1)
    }
}

/** Genre presets: display label paired with a style description. */
internal val MUSIC_PRESETS = listOf(
    "Pop ceria" to "Upbeat Indonesian pop, bright acoustic guitar, warm bass, light drums, cheerful vocals, summer vibe",
    "Lo-fi santai" to "Chill lo-fi hip hop, mellow Rhodes piano, vinyl crackle, soft boom bap drums, relaxing late night mood",
    "Rock" to "Energetic rock, distorted electric guitars, punchy drums, driving bass, powerful vocals, anthemic chorus",
    "Dangdut" to "Modern dangdut, kendang percussion, suling flute, catchy melody, danceable groove, expressive vocals",
    "Akustik" to "Intimate acoustic ballad, fingerpicked guitar, soft piano, warm emotional vocals, gentle and heartfelt",
    "EDM" to "Festival EDM, punchy four-on-the-floor kick, bright supersaw synths, big build-up and drop, euphoric energy",
    "Orkestra" to "Cinematic orchestral score, sweeping strings, French horns, timpani, epic and emotional",
)
