/*
 * Drives the image studio screen. One StudioState flow holds everything the UI shows, and every
 * public method changes it through update, so readers always see a whole snapshot. The base model
 * package downloads on the shared job and the optional 512 package on extraJob, so the two can run
 * side by side. The shared job also runs prompt enhancement through MiniAi and image generation
 * through a new BonsaiPipeline per seed, so download, enhance and generate each refuse to start
 * while it is active. Each finished image is saved as a PNG with a JSON sidecar in
 * filesDir/studio, and the history list is rebuilt from those file pairs.
 */
package com.calteto.arka.launcher.miniapps.studio

import android.app.Application
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.SystemClock
import android.provider.MediaStore
import androidx.core.content.FileProvider
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.calteto.arka.EngineHub
import com.calteto.arka.launcher.miniapps.MiniAi
import com.calteto.arka.launcher.miniapps.ModelPhase
import com.calteto.arka.launcher.miniapps.studio.bonsai.BonsaiPipeline
import com.calteto.arka.launcher.miniapps.studio.bonsai.BonsaiPipeline.Progress
import com.calteto.arka.launcher.miniapps.studio.bonsai.QwenTokenizer
import java.io.File
import java.io.FileInputStream
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * State + logika Studio Gambar (Bonsai-Image). Generation & unduhan berjalan di
 * viewModelScope. Gambar disimpan sebagai File (riwayat sendiri).
 */
class StudioViewModel(app: Application) : AndroidViewModel(app) {

    /**
     * The application context stays valid for the whole ViewModel lifetime, so coroutines that
     * outlive a screen can still reach files, preferences and the content resolver.
     */
    private val context = app.applicationContext
    private val _state = MutableStateFlow(StudioState())
    val state: StateFlow<StudioState> = _state

    /**
     * Created once at construction, so save can write and loadHistory can list without checking
     * that the folder exists.
     */
    private val outDir = File(context.filesDir, "studio").apply { mkdirs() }
    /**
     * Written from the Default dispatcher in generate and cleared from IO in deleteModels, hence
     * Volatile. Later generations reuse the cached tokenizer. Clearing it forces a reload from the
     * freshly installed files.
     */
    @Volatile private var tokenizer: QwenTokenizer? = null   // cache: JSON tokenizer mahal dimuat ulang
    private val prefs = context.getSharedPreferences("studio", Context.MODE_PRIVATE)

    /**
     * Shared by download, enhance and generate. Each of them returns early while it is active, and
     * pauseDownload, cancelEnhance and onCleared cancel through it.
     */
    private var job: Job? = null
    private var extraJob: Job? = null        // unduh 512 — job terpisah agar bisa jalan bersamaan dgn 256
    /**
     * Set only while an image is being generated, so cancel() can flag it. It is null between
     * images and after the run, and then cancel has no effect.
     */
    private var pipeline: BonsaiPipeline? = null

    init {
        // Pulihkan pilihan terakhir (gaya/suasana/jumlah/langkah/ukuran).
        _state.update {
            // These defaults apply on first launch, before savePrefs has stored anything.
            it.copy(
                style = prefs.getString("style", "none")!!,
                mood = prefs.getString("mood", "none")!!,
                variations = prefs.getInt("variations", 1),
                steps = prefs.getInt("steps", 4),
                size = prefs.getInt("size", 256),
            )
        }
        // Runs after the restore so the phase, byte counters and history reflect what is actually
        // on disk.
        refresh()
    }

    /**
     * Each setter calls this after its own update, so the stored values always match the latest
     * snapshot. apply() writes in the background.
     */
    private fun savePrefs() {
        val s = _state.value
        prefs.edit().putString("style", s.style).putString("mood", s.mood)
            .putInt("variations", s.variations).putInt("steps", s.steps)
            .putInt("size", s.size).apply()
    }

    /**
     * Runs on IO because every value here comes from disk checks or a directory listing. History
     * and the EngineHub busy flag are refreshed in the same update.
     */
    fun refresh() {
        viewModelScope.launch(Dispatchers.IO) {
            val installed = BonsaiAssets.isInstalled(context)
            _state.update { s ->
                s.copy(
                    // Jangan timpa fase transien (unduh/generating/result).
                    phase = if (s.phase == StudioPhase.DOWNLOADING || s.phase == StudioPhase.GENERATING || s.phase == StudioPhase.RESULT) s.phase
                            else if (installed) StudioPhase.READY else StudioPhase.NEED_DOWNLOAD,
                    freeBytes = BonsaiAssets.freeBytes(context),
                    downloaded = BonsaiAssets.downloadedBytes(context),
                    has512 = BonsaiAssets.isInstalled(context, 512),
                    downloaded512 = BonsaiAssets.downloadedBytes(context, BonsaiAssets.FILES_512),
                    history = loadHistory(),
                    inUse = EngineHub.inUse(),
                )
            }
        }
    }

    /** Unduh paket model. Jalan di [job] (viewModelScope) — lanjut meski app ke background. */
    fun download() {
        // A running download, enhance or generate blocks a new download, so a second tap does
        // nothing.
        if (job?.isActive == true) return
        val free = BonsaiAssets.freeBytes(context)
        val need = BonsaiAssets.neededBytes(context)
        // Checked before the phase changes, so a refused download only sets the error and leaves
        // the screen in its current phase.
        if (free < need) {
            _state.update { it.copy(error = "Ruang penyimpanan kurang. Kosongkan dulu sampai sisa ≥ ${gb(BonsaiAssets.neededBytes(context))}.") }
            return
        }
        // The phase switches before the coroutine starts, so the UI shows the download state at
        // once and any old error is cleared.
        _state.update { it.copy(phase = StudioPhase.DOWNLOADING, error = "") }
        job = viewModelScope.launch(Dispatchers.IO) {
            // The baseline includes bytes already on disk, so after a resume the speed counts only
            // newly received bytes.
            var lastT = SystemClock.elapsedRealtime()
            var lastB = BonsaiAssets.downloadedBytes(context)
            try {
                BonsaiAssets.download(context) { cur, total ->
                    val now = SystemClock.elapsedRealtime()
                    // Throttles state updates to at most one per second, however often
                    // BonsaiAssets reports progress.
                    if (now - lastT >= 1000) {
                        // For example, 5,000,000 new bytes over 1,250 ms gives 5,000,000 × 1000 /
                        // 1250 = 4,000,000 bytes per second.
                        val bps = (cur - lastB) * 1000 / (now - lastT)
                        lastT = now; lastB = cur
                        _state.update { it.copy(downloaded = cur, total = total, speed = bps) }
                    }
                }
                // Setting downloaded to total makes the progress bar read full even if the last
                // throttled callback was skipped.
                _state.update { it.copy(phase = StudioPhase.READY, downloaded = it.total, freeBytes = BonsaiAssets.freeBytes(context),
                    notice = "Model siap. Coba buat gambar pertama.") }
            } catch (e: CancellationException) {
                // pauseDownload lands here, because kotlinx cancellation uses
                // java.util.concurrent.CancellationException on the JVM. The counter is re-read
                // from disk so it shows the bytes actually kept.
                _state.update { it.copy(phase = StudioPhase.NEED_DOWNLOAD, downloaded = BonsaiAssets.downloadedBytes(context),
                    notice = "Unduhan dijeda; lanjutkan kapan saja.") }
            } catch (e: Exception) {
                _state.update { it.copy(phase = StudioPhase.NEED_DOWNLOAD, downloaded = BonsaiAssets.downloadedBytes(context),
                    error = e.message ?: "Unduhan gagal.") }
            }
        }
    }

    /**
     * Cancels whatever currently holds job, not only a download.
     */
    fun pauseDownload() = job?.cancel()

    /** Unduh paket 512. Job terpisah dari 256. */
    fun download512() {
        if (extraJob?.isActive == true) return
        // Only the missing part plus a spare margin is required. For example, a 1.0 GB package
        // with 0.4 GB present and a 0.2 GB spare needs 0.8 GB free.
        val need = BonsaiAssets.EXTRA_512_BYTES - BonsaiAssets.downloadedBytes(context, BonsaiAssets.FILES_512) + BonsaiAssets.SPARE_BYTES
        if (BonsaiAssets.freeBytes(context) < need) {
            _state.update { it.copy(error = "Ruang penyimpanan kurang untuk ukuran 512 (perlu sisa ≥ ${gb(need)}).") }
            return
        }
        _state.update { it.copy(downloading512 = true, error = "", notice = "") }
        extraJob = viewModelScope.launch(Dispatchers.IO) {
            var lastT = SystemClock.elapsedRealtime()
            var lastB = BonsaiAssets.downloadedBytes(context, BonsaiAssets.FILES_512)
            try {
                // The reported total is ignored, because progress for this package is measured
                // against EXTRA_512_BYTES.
                BonsaiAssets.download(context, BonsaiAssets.FILES_512) { cur, _ ->
                    val now = SystemClock.elapsedRealtime()
                    if (now - lastT >= 1000) { val bps = (cur - lastB) * 1000 / (now - lastT); lastT = now; lastB = cur
                        _state.update { it.copy(downloaded512 = cur, speed512 = bps) } }
                }
                // Success also selects size 512, so the next generate uses the new package without
                // another tap.
                _state.update { it.copy(has512 = true, downloading512 = false, downloaded512 = BonsaiAssets.EXTRA_512_BYTES, freeBytes = BonsaiAssets.freeBytes(context),
                    notice = "Ukuran 512×512 siap.", size = 512) }
                savePrefs()          // ukuran baru aktif → buka tab 512 nanti default ke 512
            } catch (e: CancellationException) {
                _state.update { it.copy(downloading512 = false, downloaded512 = BonsaiAssets.downloadedBytes(context, BonsaiAssets.FILES_512), notice = "Unduhan 512 dijeda.") }
            } catch (e: Exception) {
                _state.update { it.copy(downloading512 = false, downloaded512 = BonsaiAssets.downloadedBytes(context, BonsaiAssets.FILES_512), error = e.message ?: "Unduhan 512 gagal.") }
            }
        }
    }
    fun pause512() = extraJob?.cancel()

    /**
     * Runs on IO. It resets size to 256 and persists that, so generate never asks for a package
     * that is gone.
     */
    fun delete512() {
        viewModelScope.launch(Dispatchers.IO) {
            BonsaiAssets.delete512(context)
            _state.update { it.copy(has512 = false, downloaded512 = 0, size = 256,
                freeBytes = BonsaiAssets.freeBytes(context), notice = "File ukuran 512 dihapus.") }
            savePrefs()      // kunci kembali ke 256 → ingat di sesi berikutnya
        }
    }

    /**
     * Any value other than 512 becomes 256. Even 512 is honored by generate only while has512 is
     * true.
     */
    fun setSize(n: Int) { _state.update { it.copy(size = if (n == 512) 512 else 256) }; savePrefs() }

    /**
     * Also drops the 512 package state and the cached tokenizer, so the next generate reloads
     * vocab and merges from a fresh install.
     */
    fun deleteModels() {
        viewModelScope.launch(Dispatchers.IO) {
            BonsaiAssets.delete(context)
            tokenizer = null
            _state.update { it.copy(phase = StudioPhase.NEED_DOWNLOAD, freeBytes = BonsaiAssets.freeBytes(context), downloaded = 0, notice = "Model Studio Gambar dihapus.", downloaded512 = 0, has512 = false, size = 256) }
        }
    }

    /**
     * Typing clears the error, so an earlier failure message disappears once the prompt changes.
     */
    fun setPrompt(v: String) = _state.update { it.copy(prompt = v, error = "") }
    /**
     * Clamped to the StudioPrompt limits, so stored preferences never hold an out-of-range step
     * count.
     */
    fun setSteps(n: Int) { _state.update { it.copy(steps = n.coerceIn(StudioPrompt.MIN_STEPS, StudioPrompt.MAX_STEPS)) }; savePrefs() }
    fun setStyle(id: String) { _state.update { it.copy(style = id) }; savePrefs() }
    fun setMood(id: String) { _state.update { it.copy(mood = id) }; savePrefs() }
    /**
     * Clamped between 1 and MAX_VARIATIONS, so generate always gets at least one seed.
     */
    fun setVariations(n: Int) { _state.update { it.copy(variations = n.coerceIn(1, StudioPrompt.MAX_VARIATIONS)) }; savePrefs() }
    /**
     * Keeps digits only and at most 12 of them, so the text always fits in a Long. For example,
     * "12a34" becomes "1234".
     */
    fun setSeedText(v: String) = _state.update { it.copy(seedText = v.filter { c -> c.isDigit() }.take(12)) }
    fun toggleAdvanced() = _state.update { it.copy(showAdvanced = !it.showAdvanced) }

    /** Pakai lagi: muat parameter gambar ke editor (termasuk seed). */
    fun reuse(img: StudioImage) = _state.update {
        // Forcing one variation and copying the seed means the next generate runs a single image
        // with that image's seed. It also leaves the result screen.
        it.copy(prompt = img.prompt, style = img.style, mood = img.mood, steps = img.steps,
            variations = 1, seedText = img.seed.toString(), showAdvanced = true,
            phase = StudioPhase.READY, selectedImage = null, selectedBitmap = null, batch = emptyList())
    }

    // ── Bantuan prompt ARKA ─────────────────────────────────────────
    fun enhance() {
        // A snapshot taken at tap time. Both the request and previousPrompt use this prompt, even
        // if the user edits while ARKA works.
        val s0 = _state.value
        // Ignored for a blank prompt, during a running enhance, or while a download or generate
        // holds job.
        if (s0.prompt.isBlank() || s0.enhancing || job?.isActive == true) return
        _state.update { it.copy(enhancing = true, enhanceStatus = "ARKA menyiapkan model…", error = "", notice = "") }
        // Runs on the shared job, so cancelEnhance and back can stop it, and generate or download
        // cannot start until it ends.
        job = viewModelScope.launch(Dispatchers.IO) {
            val ai = MiniAi(context)
            try {
                // Returning from launch here still runs the finally block, so the status and
                // enhancing flag are reset.
                if (ai.ensureLoaded() == ModelPhase.NO_MODEL) {
                    _state.update { it.copy(error = "Model ARKA belum diunduh. Buka ARKA sekali untuk mengunduhnya.") }; return@launch
                }
                _state.update { it.copy(enhanceStatus = "ARKA menulis ulang prompt…") }
                val raw = ai.generate(StudioPrompt.enhanceRequest(s0.prompt, s0.style), 120, 0.5)
                val clean = StudioPrompt.cleanEnhanced(raw)
                // When cleaning yields nothing usable, the prompt stays untouched and only an
                // error is shown.
                if (clean == null) {
                    _state.update { it.copy(error = "ARKA tidak memberi prompt yang bisa dipakai. Coba lagi.") }
                } else {
                    _state.update { it.copy(previousPrompt = s0.prompt, prompt = clean,
                        notice = "Prompt diperbaiki ARKA. Bisa diedit atau dikembalikan.") }
                }
            } catch (e: CancellationException) {
                // Rethrown so a cancel is not reported as a failure. The finally block still
                // releases the model.
                throw e
            } catch (e: Exception) {
                _state.update { it.copy(error = "Gagal memperbaiki prompt: ${e.message}") }
            } finally {
                // Every exit path releases the ARKA model and waits in EngineHub.awaitClosed
                // before clearing enhancing, so a generate started afterwards finds the RAM freed.
                _state.update { it.copy(enhanceStatus = "Mengosongkan RAM untuk Studio…") }
                ai.release()              // lepas model ARKA dulu — jangan bebani RAM saat Studio generate
                EngineHub.awaitClosed()
                _state.update { it.copy(enhancing = false, enhanceStatus = "", inUse = EngineHub.inUse()) }
            }
        }
    }
    /**
     * With no previousPrompt the state is returned unchanged. Clearing previousPrompt allows
     * exactly one undo per enhance.
     */
    fun undoEnhance() = _state.update { s -> s.previousPrompt?.let { s.copy(prompt = it, previousPrompt = null, notice = "") } ?: s }
    /**
     * Cancels only when an enhance is running, so this never stops a download or a generate that
     * shares job.
     */
    fun cancelEnhance() { if (_state.value.enhancing) job?.cancel() }

    /** Buat gambar. Pure T2I per jumlah variasi. Jalan di viewModelScope. */
    fun generate(seed: Long? = null) {
        val s0 = _state.value
        val userPrompt = s0.prompt.trim()
        // An empty prompt or a busy job makes the call a silent no-op, and the state is left as it
        // was.
        if (userPrompt.isEmpty()) return
        if (job?.isActive == true) return

        val full = StudioPrompt.build(userPrompt, s0.style, s0.mood)
        // An explicit seed, as used by reuse-style calls, produces exactly one image. Otherwise
        // the seed list is built from the variation count and the typed seed.
        val seeds = if (seed != null) listOf(seed)
        else StudioPrompt.seeds(s0.variations, StudioPrompt.parseSeed(s0.seedText))
        val steps = s0.steps
        // Resolusi: 512 hanya bila dipilih DAN paketnya terpasang; selain itu turun ke 256.
        val wantedSize = if (s0.size == 512 && s0.has512) 512 else 256

        // Resets the batch and progress fields before the job starts, so the screen never shows
        // numbers from the previous run.
        _state.update {
            it.copy(phase = StudioPhase.GENERATING, batch = emptyList(), count = seeds.size,
                currentIndex = 1, progress = 0f, progressText = "Menyiapkan…", elapsedSeconds = 0,
                etaSeconds = null, notice = "", error = "",
                inUse = EngineHub.inUse())
        }

        // Timer terpisah: tiap detik hitung elapsedSeconds dari elapsedRealtime (di Main).
        val genStartMs = SystemClock.elapsedRealtime()
        // Runs on Main and loops until finally cancels it. Elapsed time is recomputed from the
        // start time, so late ticks do not add drift.
        val timer = viewModelScope.launch {
            while (true) {
                delay(1000)
                _state.update { it.copy(elapsedSeconds = ((SystemClock.elapsedRealtime() - genStartMs) / 1000).toInt()) }
            }
        }
        // Runs on Default because the pipeline is CPU-bound. It is stored in job, so onCleared and
        // other starters see it.
        job = viewModelScope.launch(Dispatchers.Default) {
            val made = mutableListOf<StudioImage>()
            try {
                // Waits for the ARKA engine to close before any model file is read, for example
                // when an enhance has just finished.
                EngineHub.awaitClosed()                       // pastikan engine ARKA sudah lepas RAM
                val dir = BonsaiAssets.dir(context)
                // Loads the tokenizer only once and caches it; the status text changes only when
                // loading really happens.
                val tok = tokenizer ?: run {
                    _state.update { it.copy(progressText = "Memuat tokenizer…") }
                    QwenTokenizer(FileInputStream(File(dir, "tokenizer/vocab.json")),
                                  FileInputStream(File(dir, "tokenizer/merges.txt"))).also { tokenizer = it }
                }
                val meta = JSONObject(File(dir, "pipeline_meta.json").readText())

                // Estimasi waktu: hitung per langkah (real elapsed).
                val totalSteps = (steps * 2f) + 1f + 1f
                // Starts from the StudioPrompt estimate. After the first image, the measured time
                // of the latest image replaces it.
                var perImageSec = StudioPrompt.estimateSeconds(steps, 1, wantedSize).toFloat()
                seeds.forEachIndexed { idx, sd ->
                    val imgStart = SystemClock.elapsedRealtime()
                    // A new pipeline for every seed, stored in the field so cancel() can flag the
                    // one that is running.
                    val pipe = BonsaiPipeline(dir, meta).also { pipeline = it }
                    val imgPrefix = if (seeds.size > 1) "Gambar ${idx + 1} dari ${seeds.size} · " else ""
                    var stepStart = 0L
                    val stepTimes = mutableListOf<Long>()
                    _state.update { it.copy(currentIndex = idx + 1) }
                    // Maps one image's fraction onto the whole batch. For example, image 2 of 3
                    // (idx 1) at 0.5 gives (1 + 0.5) / 3 = 0.5.
                    fun overall(frac: Float) = (idx + frac) / seeds.size
                    // Remaining time is the given fraction of one image plus every image still to
                    // come, each at perImageSec.
                    fun etaLeft(frac: Float) = (frac * perImageSec + (seeds.size - idx - 1) * perImageSec).toInt()
                    val res = pipe.generate(tok, full, sd, steps, wantedSize, onProgress = { p ->
                        when (p) {
                            Progress.TextEncoder -> _state.update { it.copy(progress = overall(0.02f), progressText = "${imgPrefix}Memahami prompt…") }
                            is Progress.TextEncoderDone -> _state.update { it.copy(progress = overall(1f / totalSteps),
                                progressText = "${imgPrefix}Menyiapkan kanvas…") }
                            is Progress.DitLoaded -> _state.update { it.copy(
                                progressText = "${imgPrefix}Melukis langkah 1 dari $steps…") }
                            is Progress.Step -> { stepStart = SystemClock.elapsedRealtime()
                                _state.update { it.copy(progressText = "${imgPrefix}Melukis langkah ${p.k} dari ${p.n}…") } }
                            is Progress.StepDone -> {
                                // Each step's duration runs from its Step callback to its StepDone
                                // callback, so the ETA follows real device speed.
                                stepTimes.add(SystemClock.elapsedRealtime() - stepStart)
                                // With 4 steps, finishing step 2 gives (2 × 2 + 1) / 10 = 0.5 of
                                // this image.
                                val frac = ((p.k * 2f) + 1f) / totalSteps
                                val observed = stepTimes.average()            // real ms per langkah
                                // +8 detik = prakiraan decode; berkurang tiap langkah berjalan.
                                val left = (((steps - p.k) * observed) / 1000 + 8).toInt()
                                // Example: 4 steps, k = 1, average 6,000 ms, one more image at 30
                                // s. That gives left = 3 × 6 + 8 = 26, so the ETA is 30 + 26 = 56
                                // seconds.
                                _state.update { it.copy(progress = overall(frac),
                                    etaSeconds = (seeds.size - idx - 1) * perImageSec.toInt() + left) }
                            }
                            Progress.Decode -> _state.update { it.copy(progressText = "${imgPrefix}Menyelesaikan gambar…",
                                etaSeconds = etaLeft(1f / totalSteps)) }
                            is Progress.DecodeDone -> _state.update { it.copy(progress = overall(1f)) }
                        }
                    })
                    // Cleared right after the image, so a cancel between images does nothing until
                    // the next pipeline is created.
                    pipeline = null
                    val rgb = res.rgb; val size = res.size
                    val bmp = toBitmap(rgb, size)
                    val sec = ((SystemClock.elapsedRealtime() - imgStart) / 1000).toInt()
                    // The measured whole-image time, including the save not yet done, feeds the
                    // ETA of the following images.
                    perImageSec = sec.toFloat()
                    val saved = save(bmp, userPrompt, full, s0.style, s0.mood, sd, size, steps, sec)
                    made += saved
                    // The batch and history update after every image, so the filmstrip fills while
                    // later seeds still run.
                    _state.update { it.copy(batch = made.toList(), history = loadHistory()) }
                }
                showResult(made, "")
            } catch (e: BonsaiPipeline.Cancelled) {
                // A pipeline cancel keeps the images already finished and shows them with a
                // notice.
                showResult(made, "Dibatalkan.")
            } catch (e: CancellationException) {
                // Job dihentikan (mis. onCleared). Bukan error — telan,
                // lalu finally menghentikan timer & melepas pipeline.
                showResult(made, "")
            } catch (e: OutOfMemoryError) {
                // Memory exhaustion is caught separately because OutOfMemoryError is not an
                // Exception. Finished images are still shown.
                showResult(made, "", "RAM tidak cukup. Tutup ARKA dan aplikasi lain, lalu coba lagi.")
            } catch (e: Exception) {
                showResult(made, "", "Gagal membuat gambar: ${e.message}")
            } finally {
                // Runs on every exit, so the elapsed timer never outlives the run.
                timer.cancel()
                pipeline = null
            }
        }
    }

    /**
     * Decodes only the first image; the others are decoded later in pick when tapped. With nothing
     * made, the screen goes back to READY and still shows notice and error. count is reset to 0 in
     * both branches.
     */
    private fun showResult(made: List<StudioImage>, notice: String, error: String = "") {
        // Muat gambar pertama dari file untuk langsung ditampilkan.
        val first = made.firstOrNull()
        // decodeFile returns null for an unreadable file, which leaves selectedBitmap null on the
        // result screen.
        val firstBmp = first?.let { BitmapFactory.decodeFile(it.file.path) }
        _state.update {
            if (first == null) it.copy(phase = StudioPhase.READY, count = 0, batch = emptyList(), notice = notice, error = error)
            else it.copy(phase = StudioPhase.RESULT, count = 0, batch = made, selectedImage = first,
                selectedBitmap = firstBmp,
                history = loadHistory(), notice = notice, error = error)
        }
    }

    /** Pilih gambar di filmstrip — muat bitmap-nya sekali saat di-tap. */
    fun pick(img: StudioImage) {
        // Decodes on IO because the file read and PNG decode are too slow for Main.
        viewModelScope.launch(Dispatchers.IO) {
            val bmp = BitmapFactory.decodeFile(img.file.path)
            _state.update { it.copy(selectedImage = img, selectedBitmap = bmp) }
        }
    }

    /** Batalkan generate. */
    fun cancel() { pipeline?.cancelled = true }

    /** RGB interleaved (size×size) → Bitmap ARGB_8888. */
    private fun toBitmap(rgb: ByteArray, size: Int): Bitmap {
        // Expects rgb to hold 3 × size × size bytes, in pixel order, with red first.
        val px = IntArray(size * size)
        for (i in px.indices) {
            // Masking with 0xFF turns signed bytes into 0–255. For example, byte -1 becomes 255.
            val r = rgb[i * 3].toInt() and 0xFF
            val g = rgb[i * 3 + 1].toInt() and 0xFF
            val b = rgb[i * 3 + 2].toInt() and 0xFF
            // Alpha is always opaque. Bytes 0x10, 0x80, 0xFF become 0xFF1080FF.
            px[i] = (0xFF shl 24) or (r shl 16) or (g shl 8) or b
        }
        return Bitmap.createBitmap(px, size, size, Bitmap.Config.ARGB_8888)
    }

    /** Simpan PNG + metadata ke filesDir/studio. */
    private fun save(bmp: Bitmap, prompt: String, full: String, style: String, mood: String,
                     seed: Long, size: Int, steps: Int, sec: Int): StudioImage {
        // The millisecond timestamp names both the PNG and its sidecar and becomes createdAt,
        // which history sorts by.
        val now = System.currentTimeMillis()
        val f = File(outDir, "bonsai_$now.png")
        // PNG is lossless, so the quality value 100 has no effect.
        f.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        // loadHistory needs this sidecar. A PNG without a readable sidecar is left out of history.
        File(outDir, "bonsai_$now.json").writeText(
            JSONObject()
                .put("prompt", prompt).put("seed", seed).put("size", size).put("steps", steps)
                .put("seconds", sec).put("createdAt", now)
                .put("style", style).put("mood", mood).put("fullPrompt", full).toString()
        )
        return StudioImage(f, prompt, seed, size, steps, sec, now, style, mood, full)
    }

    /**
     * Rebuilt from disk on each call. A missing folder listing gives an empty list, and the newest
     * images come first.
     */
    private fun loadHistory(): List<StudioImage> =
        (outDir.listFiles { f -> f.name.endsWith(".png") } ?: emptyArray()).mapNotNull { f ->
            runCatching {
                // The sidecar path is the PNG path with its extension swapped. Parse or read
                // errors drop the entry via runCatching.
                val j = JSONObject(File(f.path.removeSuffix(".png") + ".json").readText())
                // Missing keys fall back to opt defaults. style and mood become "none", and
                // fullPrompt falls back to the short prompt.
                StudioImage(f, j.optString("prompt"), j.optLong("seed"), j.optInt("size"),
                    j.optInt("steps"), j.optInt("seconds"), j.optLong("createdAt"),
                    j.optString("style", "none"), j.optString("mood", "none"),
                    j.optString("fullPrompt", j.optString("prompt")))
            }.getOrNull()
        }.sortedByDescending { it.createdAt }

    /** Buka dari Riwayat. */
    fun open(img: StudioImage) {
        // Shows a single history image as a one-item batch, with the bitmap decoded on IO first.
        viewModelScope.launch(Dispatchers.IO) {
            val bmp = BitmapFactory.decodeFile(img.file.path)
            _state.update { it.copy(phase = StudioPhase.RESULT, batch = listOf(img), selectedImage = img, selectedBitmap = bmp) }
        }
    }

    /** Aksi fisik "kembali": keluar layar hasil / hentikan proses. true = aksi diserap
     *  (pemanggil jangan tutup aplikasi); false = boleh tutup Studio. */
    fun back(): Boolean = when {
        // Checked in order: leaving a result, stopping a generate, then stopping an enhance. Only
        // an idle screen lets the caller close Studio.
        _state.value.phase == StudioPhase.RESULT -> {
            _state.update { it.copy(phase = StudioPhase.READY, selectedImage = null, selectedBitmap = null, batch = emptyList()) }
            true
        }
        // Only flags the pipeline; the phase changes later, when generate catches the cancellation
        // and calls showResult.
        _state.value.phase == StudioPhase.GENERATING -> { cancel(); true }
        _state.value.enhancing -> { cancelEnhance(); true }
        else -> false
    }

    /** Simpan ke galeri (Pictures/ARKA) via MediaStore. */
    fun saveToGallery(img: StudioImage) {
        // Runs on IO because it copies the whole PNG into the shared media store.
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val v = ContentValues().apply {
                    put(MediaStore.MediaColumns.DISPLAY_NAME, img.file.name)
                    put(MediaStore.MediaColumns.MIME_TYPE, "image/png")
                    // The image lands in Pictures/ARKA with the same file name as the private
                    // copy.
                    put(MediaStore.MediaColumns.RELATIVE_PATH, "Pictures/ARKA")
                }
                // A null insert becomes an IllegalStateException through error(), and the catch
                // below reports it.
                val uri = context.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v)
                    ?: error("Galeri menolak.")
                context.contentResolver.openOutputStream(uri)?.use { out -> img.file.inputStream().use { it.copyTo(out) } }
                _state.update { it.copy(notice = "Disimpan ke galeri (Pictures/ARKA).") }
            } catch (e: Exception) {
                _state.update { it.copy(error = "Gagal menyimpan: ${e.message}") }
            }
        }
    }

    /** Bagikan via FileProvider. */
    fun share(img: StudioImage) {
        // The authority is the package name plus ".files", which must match a FileProvider
        // declared for this app.
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.files", img.file)
        // NEW_TASK is needed because the chooser is started from the application context, not from
        // an Activity.
        context.startActivity(
            Intent.createChooser(Intent(Intent.ACTION_SEND).apply {
                type = "image/png"; putExtra(Intent.EXTRA_STREAM, uri)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }, null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    }

    /** Hapus dari riwayat. Bila masih ada gambar lain di batch, tetap di hasil; bila habis → kembali ke READY. */
    fun delete(img: StudioImage) {
        // Deletes the PNG and its sidecar on the calling thread, so the image drops out of history
        // on the next load.
        img.file.delete(); File(img.file.path.removeSuffix(".png") + ".json").delete()
        // Images are matched by file, so other images from the same batch stay on the result
        // screen.
        val remaining = _state.value.batch.filter { it.file != img.file }
        if (remaining.isNotEmpty()) {
            _state.update { it.copy(batch = remaining, history = loadHistory()) }
            // The first remaining image is reselected, and its bitmap is decoded in the
            // background.
            pick(remaining.first())
        } else {
            _state.update { it.copy(phase = StudioPhase.READY, selectedImage = null, selectedBitmap = null,
                batch = emptyList(), history = loadHistory()) }
        }
    }

    /**
     * Flags any running pipeline as well as cancelling job. generate then swallows the
     * cancellation and its finally stops the timer.
     */
    override fun onCleared() { cancel(); job?.cancel(); super.onCleared() }

    companion object {
        /**
         * Formats with Locale.ROOT and then swaps the dot for a comma. For example, 2,500,000,000
         * bytes becomes "2,5 GB" on any device locale.
         */
        fun gb(bytes: Long): String = "%.1f GB".format(Locale.ROOT, bytes / 1e9).replace('.', ',')
    }
}
