/*
 * Owns the cutout workflow: downloading the two model assets, decoding a picked photo, segmenting
 * the subject automatically, refining the mask with taps, and exporting the trimmed result as a
 * PNG, a share intent or a sticker. Every change reaches the UI through one MutableStateFlow of
 * CutoutState, while the current mask, undo stack and loaded segmenters stay private. Long work
 * runs in one tracked job, so a new photo cancels earlier work, and taps or downloads are refused
 * while it runs. A Mutex serializes model creation and inference.
 */
package com.calteto.arka.launcher.miniapps.cutout

import android.app.Application
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.ImageDecoder
import android.net.Uri
import android.os.SystemClock
import android.provider.MediaStore
import android.util.Log
import androidx.core.content.FileProvider
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

private const val MAX_SIDE = 1600
private const val TAG = "Cutout"

/**
 * As an AndroidViewModel it survives configuration changes, so a download or segmentation keeps
 * running while the activity is recreated.
 */
class CutoutViewModel(app: Application) : AndroidViewModel(app) {

    /**
     * The application context is kept so background work never holds an activity.
     */
    private val context = app.applicationContext
    /**
     * The sticker list is read from disk at creation so the tray shows before any action.
     */
    private val _state = MutableStateFlow(CutoutState(stickers = StickerPack.stickers(app)))
    val state: StateFlow<CutoutState> = _state

    // One job drives both downloading and segmentation.
    private var job: Job? = null
    /**
     * Serializes lazy model creation and inference, so a cancelled job still inside a model
     * finishes before the next one uses it.
     */
    private val lock = Mutex()

    /**
     * Previous masks for undo, newest last, capped at 15 in tap.
     */
    private val undo = ArrayDeque<Mask>()
    /**
     * The mask behind the current result. It stays null until automatic segmentation finishes, and
     * tap needs it.
     */
    private var mask: Mask? = null
    private var touch: TouchMask? = null
    /**
     * Whether the touch segmenter has received the current photo. It is reset whenever the photo
     * changes, so the next tap feeds the image again.
     */
    private var touchReady = false
    /**
     * Loaded on the first photo and reused for later ones.
     */
    private var auto: AutoMask? = null

    /**
     * The phase starts from what is on disk. Partial bytes are counted so the card can offer to
     * resume.
     */
    init {
        // Drop the legacy model if a previous build left it behind.
        if (CutoutAssets.LEGACY.downloadedBytes(context) > 0) runCatching { CutoutAssets.LEGACY.delete(context) }
        _state.update {
            it.copy(
                phase = if (CutoutAssets.installed(context)) CutoutPhase.READY else CutoutPhase.NEED_DOWNLOAD,
                downloaded = downloaded(),
            )
        }
    }

    /**
     * Bytes already on disk for both assets, including partial files.
     */
    private fun downloaded() =
        CutoutAssets.AUTO.downloadedBytes(context) + CutoutAssets.TOUCH.downloadedBytes(context)

    fun download() {
        // A second start while the download runs is ignored.
        if (job?.isActive == true) return
        _state.update { it.copy(phase = CutoutPhase.DOWNLOADING, error = "") }
        job = viewModelScope.launch(Dispatchers.IO) {
            var mark = SystemClock.elapsedRealtime()
            var last = downloaded()
            try {
                var base = 0L
                // TOUCH is fetched before AUTO. base holds the bytes of finished assets, so
                // progress is cumulative across both.
                for (asset in listOf(CutoutAssets.TOUCH, CutoutAssets.AUTO)) {
                    asset.download(context) { done, _ ->
                        // Report progress and speed at most once per second.
                        val now = SystemClock.elapsedRealtime()
                        // Throttled to once a second. For example, 3_000_000 new bytes after 1_500
                        // ms gives (3_000_000 × 1_000) / 1_500 = 2_000_000 bytes per second.
                        if (now - mark >= 1_000) {
                            val speed = (((base + done) - last) * 1_000) / (now - mark)
                            mark = now
                            last = base + done
                            _state.update { it.copy(downloaded = base + done, speed = speed) }
                        }
                    }
                    // Adds the declared size, not the measured bytes, before the next asset.
                    base += asset.totalBytes
                }
                _state.update {
                    // downloaded is set to total so the bar is full even if the throttle skipped
                    // the last callback.
                    it.copy(phase = CutoutPhase.READY, downloaded = it.total, status = "Model siap. Pilih foto.")
                }
            } catch (e: CancellationException) {
                _state.update {
                    it.copy(
                        phase = CutoutPhase.NEED_DOWNLOAD,
                        downloaded = downloaded(),
                        status = "Unduhan dijeda."
                    )
                }
            } catch (e: Exception) {
                // Other failures also keep the partial bytes and show the message in the error
                // line.
                _state.update {
                    it.copy(phase = CutoutPhase.NEED_DOWNLOAD, downloaded = downloaded(), error = e.message ?: "Unduhan gagal.")
                }
            }
        }
    }

    fun pauseDownload() = job?.cancel()

    /** Segments the main subject of the picked photo; the model is loaded once. */
    fun setImage(uri: Uri) {
        // Photos are ignored until the models are ready.
        if (_state.value.phase != CutoutPhase.READY) return
        // Cancels an earlier decode, segmentation or tap.
        job?.cancel()
        // photo is nulled first so the busy text shows under the pickers while decoding.
        _state.update { it.copy(photo = null, result = null, busy = "Membuka foto…", status = "", error = "") }
        job = viewModelScope.launch(Dispatchers.Default) {
            try {
                val bmp = load(uri)
                // The old mask, undo history and segmenter image belong to the previous photo and
                // are dropped once the new one decodes.
                mask = null
                undo.clear()
                touchReady = false
                _state.update { it.copy(photo = bmp, busy = "Memisahkan objek dari latar…") }

                val t = SystemClock.elapsedRealtime()
                // The automatic model is created once under the lock and reused. run returns the
                // mask for the whole photo.
                val m = lock.withLock { (auto ?: AutoMask(CutoutAssets.AUTO.file(context, "ormbg.tflite")).also { auto = it }).run(bmp) }
                val ms = SystemClock.elapsedRealtime() - t
                Log.d(TAG, "ormbg ${bmp.width}x${bmp.height} in $ms ms")
                show(bmp, m, ms)

                // If under 0.5% of pixels reach 0.5, the result counts as no clear subject and
                // ONLY mode is suggested.
                if (m.coverage() < 0.005f) _state.update {
                    it.copy(status = "Objek utama tidak terlihat jelas. Pilih Hanya ini lalu ketuk objeknya.")
                }
            } catch (e: CancellationException) {
                // Rethrown so cancellation ends the coroutine without an error message.
                throw e
            } catch (e: OutOfMemoryError) {
                _state.update {
                    it.copy(busy = "", error = "Memori HP tidak cukup. Tutup aplikasi lain lalu coba lagi.")
                }
            } catch (e: Exception) {
                Log.e(TAG, "auto", e)
                _state.update { it.copy(busy = "", error = "Gagal memproses foto: ${e.message}") }
            }
        }
    }

    /** Decodes with the longer side capped at 1600 px. */
    private fun load(uri: Uri): Bitmap {
        // Software allocation keeps the pixels readable by the models, which hardware bitmaps do
        // not allow.
        val bmp = ImageDecoder.decodeBitmap(ImageDecoder.createSource(context.contentResolver, uri)) { d, info, _ ->
            d.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
            // A 4000×3000 image gives scale 0.4 and a 1600×1200 decode. Images already within 1600
            // keep their size.
            val scale = TOUCH_SIZE.toFloat() / maxOf(info.size.width, info.size.height)
            if (scale < 1f) d.setTargetSize(
                (info.size.width * scale).toInt().coerceAtLeast(1),
                (info.size.height * scale).toInt().coerceAtLeast(1),
            )
        }
        // Other configs are copied to ARGB_8888, and the copy is immutable.
        return if (bmp.config == Bitmap.Config.ARGB_8888) bmp else bmp.copy(Bitmap.Config.ARGB_8888, false)
    }

    /**
     * The single place that publishes a mask: it stores the mask, rebuilds the cutout and clears
     * busy. canUndo mirrors the deque.
     */
    private fun show(photo: Bitmap, m: Mask, ms: Long) {
        mask = m
        val cut = Cutout.cut(photo, m)
        _state.update { it.copy(result = cut, coverage = m.coverage(), busy = "", grabMs = ms, canUndo = undo.isNotEmpty()) }
    }

    fun setMode(m: TouchMode) = _state.update { it.copy(mode = m) }

    /** Selects the object at (x, y) and combines it with the current mask according to the mode. */
    fun tap(x: Float, y: Float) {
        val photo = _state.value.photo ?: return
        val current = mask ?: return
        // Taps during any running job are dropped, not queued.
        if (job?.isActive == true) return
        // The mode is captured now so switching it during inference does not change how this tap
        // combines.
        val selectionMode = _state.value.mode
        // The first tap on a photo shows a preparing message because the segmenter must be loaded
        // and given the image.
        val selectionStatus = if (touchReady) "Memilih objek…" else "Menyiapkan ketuk objek…"
        _state.update { state -> state.copy(busy = selectionStatus, status = "", error = "") }
        job = viewModelScope.launch(Dispatchers.Default) {
            try {
                val started = SystemClock.elapsedRealtime()
                val tapped = lock.withLock {
                    val segmenter = touch ?: TouchMask(
                        CutoutAssets.TOUCH.file(context, "interactive_segmentation.task"),
                        context,
                    ).also { touch = it }
                    if (!touchReady) { segmenter.setImage(photo); touchReady = true }
                    // x and y are fractions 0..1 from editorTap. The bitmap size is passed
                    // alongside.
                    segmenter.at(x, y, photo.width, photo.height)
                }
                // If clear() or a new photo cancelled the job during inference, the tap stops
                // before touching undo or the mask.
                ensureActive()
                undo.addLast(current)
                // Keeps at most 15 undo steps, dropping the oldest.
                if (undo.size > 15) undo.removeFirst()
                val next = when (selectionMode) {
                    TouchMode.ADD -> CutoutMath.add(current, tapped)
                    TouchMode.REMOVE -> CutoutMath.subtract(current, tapped)
                    // ONLY replaces the whole mask with the tapped object.
                    TouchMode.ONLY -> tapped
                }
                show(photo, next, SystemClock.elapsedRealtime() - started)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Log.e(TAG, "touch", e)
                _state.update { state ->
                    state.copy(busy = "", error = "Gagal memilih objek: ${e.message}")
                }
            }
        }
    }

    fun undo() {
        val photo = _state.value.photo ?: return
        if (job?.isActive == true) return
        val previous = undo.removeLastOrNull() ?: return
        // Passes 0 ms, which hides the timing text. This launch is not stored in job.
        viewModelScope.launch(Dispatchers.Default) { show(photo, previous, 0) }
    }

    fun setOutline(on: Boolean) = _state.update { it.copy(outline = on) }
    fun setEmoji(e: String) = _state.update { it.copy(emoji = e) }

    /**
     * Loaded models stay open for the next photo. Only photo-specific state is reset.
     */
    fun clear() {
        job?.cancel()
        mask = null
        undo.clear()
        touchReady = false
        _state.update {
            it.copy(photo = null, result = null, busy = "", canUndo = false, status = "", error = "")
        }
    }

    private fun trimmed(): Bitmap? {
        val result = _state.value.result ?: return null
        val current = mask ?: return null
        // Null bounds means nothing is selected, which is reported as an error instead of
        // exporting an empty image.
        CutoutMath.bounds(current) ?: run {
            _state.update { it.copy(error = "Belum ada objek yang dipilih.") }
            return null
        }
        return Cutout.trimmed(result, current)
    }

    fun savePng() {
        viewModelScope.launch(Dispatchers.IO) {
            val bmp = trimmed() ?: return@launch
            try {
                val values = ContentValues().apply {
                    // A millisecond timestamp keeps file names distinct.
                    put(MediaStore.Images.Media.DISPLAY_NAME, "arka_potong_${System.currentTimeMillis()}.png")
                    put(MediaStore.Images.Media.MIME_TYPE, "image/png")
                    // RELATIVE_PATH places the file under Pictures/ARKA. The column exists from
                    // API 29.
                    put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/ARKA")
                }
                val uri = context.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
                    ?: error("Galeri tidak bisa ditulis.")
                context.contentResolver.openOutputStream(uri)?.use { it.write(Cutout.png(bmp)) }
                _state.update { it.copy(status = "Tersimpan di Galeri › Pictures/ARKA (PNG transparan).") }
            } catch (e: Exception) {
                _state.update { it.copy(error = "Gagal menyimpan: ${e.message}") }
            }
        }
    }

    suspend fun shareIntent(): Intent? {
        val bmp = trimmed() ?: return null
        val dir = File(context.cacheDir, "share").apply { mkdirs() }
        // The same cache file is overwritten on every share.
        val file = File(dir, "potongan.png").apply { writeBytes(Cutout.png(bmp)) }
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.files", file)
        // The flag grants read access on the content URI to the app the user picks in the chooser.
        return Intent.createChooser(
            Intent(Intent.ACTION_SEND).setType("image/png")
                .putExtra(Intent.EXTRA_STREAM, uri)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION),
            null,
        )
    }

    fun makeSticker() {
        viewModelScope.launch(Dispatchers.Default) {
            val bmp = trimmed() ?: return@launch
            // Outline and emoji are read when the job runs, not when the button was pressed.
            val file = StickerPack.add(context, Cutout.sticker(bmp, _state.value.outline), _state.value.emoji)
            val all = StickerPack.stickers(context)
            _state.update {
                it.copy(
                    stickers = all,
                    status = when {
                        // add returns null when the pack already holds StickerPack.MAX stickers.
                        file == null -> "Paket stiker penuh (30). Hapus beberapa dulu."
                        all.size < StickerPack.MIN -> "Stiker dibuat (${all.size}). WhatsApp butuh minimal 3 stiker per paket."
                        else -> "Stiker dibuat (${all.size}). Ketuk Tambah ke WhatsApp untuk memperbarui paket."
                    },
                )
            }
        }
    }

    fun deleteSticker(f: File) {
        StickerPack.delete(context, f)
        // The list is reloaded from disk so its order matches StickerPack.stickers.
        _state.update { it.copy(stickers = StickerPack.stickers(context)) }
    }

    fun note(msg: String) = _state.update { it.copy(status = msg) }

    /**
     * Each close is wrapped separately so one failure does not skip the other.
     */
    override fun onCleared() {
        job?.cancel()
        runCatching { auto?.close() }
        runCatching { touch?.close() }
        super.onCleared()
    }

    private companion object {
        /**
         * Longest decoded side in pixels, used by load.
         */
        const val TOUCH_SIZE = 1600
    }
}
