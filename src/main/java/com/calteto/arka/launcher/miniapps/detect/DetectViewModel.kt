/*
 * Runs an on-device object detector over camera frames and publishes each frame's detections, with
 * boxes normalized to 0..1, through a state flow. The user can freeze the latest analyzed frame
 * and ask a vision language model to describe either the whole scene or the cropped region of one
 * detection. The detector loads asynchronously in init, and analyze returns early until it exists.
 * Each explain request cancels the previous one through stopAsking before it starts streaming
 * partial answers into state. onCleared releases the model and closes the detector.
 */
package com.calteto.arka.launcher.miniapps.detect

import android.app.Application
import android.content.Context
import android.graphics.Bitmap
import android.graphics.RectF
import android.os.SystemClock
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.google.mediapipe.framework.image.BitmapImageBuilder
import com.google.mediapipe.tasks.core.BaseOptions
import com.google.mediapipe.tasks.core.Delegate
import com.google.mediapipe.tasks.vision.core.RunningMode
import com.google.mediapipe.tasks.vision.objectdetector.ObjectDetector
import com.calteto.arka.launcher.miniapps.Media
import com.calteto.arka.launcher.miniapps.MiniAi
import com.calteto.arka.launcher.miniapps.ModelPhase
import com.calteto.arka.launcher.miniapps.copyText
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

private const val MODEL = "detect/efficientdet_lite2_int8.tflite"

private const val TAG = "Detect"

class DetectViewModel(app: Application) : AndroidViewModel(app) {

    private val context: Context = app.applicationContext
    private val _state = MutableStateFlow(DetectState())
    val state: StateFlow<DetectState> = _state

    @Volatile private var detector: ObjectDetector? = null
    @Volatile private var last: Bitmap? = null       // ref frame terbaru (siap dibekukan)

    /**
     * ai is created on the first explain and reused afterwards; job holds the running explain
     * coroutine so stopAsking can cancel it.
     */
    private var ai: MiniAi? = null
    private var job: Job? = null

    init {
        // Until this succeeds, detector stays null and analyze does nothing; on failure ready
        // stays false and the error text is shown instead.
        viewModelScope.launch(Dispatchers.Default) {
            try {
                val baseOpts = BaseOptions.builder()
                    .setModelAssetPath(MODEL)
                    .setDelegate(Delegate.CPU)
                    .build()
                val options = ObjectDetector.ObjectDetectorOptions.builder()
                    .setBaseOptions(baseOpts)
                    .setRunningMode(RunningMode.IMAGE)
                    .setMaxResults(12)
                    .setScoreThreshold(0.42f)
                    .build()
                detector = ObjectDetector.createFromOptions(context, options)
                _state.update { it.copy(ready = true) }
            } catch (e: Exception) {
                Log.e(TAG, "detector", e)
                _state.update { it.copy(errMsg = "Detektor gagal dimuat: ${e.message}") }
            }
        }
    }

    /** Analisis tiap frame; dilewati selama foto dibekukan atau detektor belum siap. */
    fun analyze(frame: Bitmap) {
        // Skipping while frozen keeps found, and the boxes drawn from it, matched to the frozen
        // frame.
        if (_state.value.frozen != null) return
        val det = detector ?: return
        val t0 = SystemClock.elapsedRealtime()
        // A detector exception drops this frame silently and leaves the previous results in state.
        val res = runCatching { det.detect(BitmapImageBuilder(frame).build()) }.getOrNull() ?: return
        val w = frame.width.toFloat(); val h = frame.height.toFloat()
        val found = res.detections().mapNotNull { d ->
            val cat = d.categories().firstOrNull() ?: return@mapNotNull null
            val b = d.boundingBox()
            Found(
                label = DetectLabels.id(cat.categoryName()),
                score = cat.score(),
                box = RectF(b.left / w, b.top / h, b.right / w, b.bottom / h),
            )
        }
        // last is set only after detection succeeds, so a frozen frame is always the one whose
        // results are in found.
        last = frame
        // The measured time also covers image wrapping and mapping, not just the detect call.
        val ms = SystemClock.elapsedRealtime() - t0
        _state.update {
            it.copy(found = found, frameW = frame.width, frameH = frame.height, inferMs = ms)
        }
    }

    // ---------- Beku / lepas ----------

    /** Beku ↔ lepas. */
    fun toggleFreeze() {
        // Unfreezing cancels any request and clears the selection, crop, answer, error and busy
        // flag so the next freeze starts clean.
        if (_state.value.frozen != null) {
            stopAsking()
            _state.update {
                it.copy(frozen = null, selected = null, crop = null,
                    answer = "", errMsg = "", busy = false)
            }
        } else {
            // Does nothing if no frame has been analyzed yet.
            last?.let { frame ->
                _state.update { it.copy(frozen = frame) }
            }
        }
    }

    /**
     * Minta Gemma jelaskan. [target] = null → seluruh foto (scene).
     * Kalau non-null, frame lama dicrop ke kotak benda itu dulu.
     */
    fun explain(target: Found?) {
        // Prefers the frozen frame, falls back to the latest live frame, and also freezes that
        // frame in the update below.
        val frame = _state.value.frozen ?: last ?: return
        // Cancelling first stops an older stream from writing into answer alongside the new one.
        stopAsking()
        val crop = if (target == null) frame else crop(frame, target.box)
        _state.update {
            it.copy(frozen = frame, selected = target, crop = crop, answer = "",
                busy = true, errMsg = "")
        }
        job = viewModelScope.launch(Dispatchers.Default) {
            try {
                val ai = this@DetectViewModel.ai ?: MiniAi(context).also { this@DetectViewModel.ai = it }
                _state.update { it.copy(phase = ModelPhase.LOADING) }
                val phase = ai.ensureLoaded(vision = true)
                _state.update { it.copy(phase = phase) }
                // Without a downloaded model the request ends here with an error instead of
                // generating.
                if (phase == ModelPhase.NO_MODEL) {
                    _state.update { if (!isActive) it else it.copy(busy = false,
                        errMsg = "Model Gemma belum diunduh. Buka ARKA sekali untuk mengunduhnya.") }
                    return@launch
                }
                val prompt = if (target == null) {
                    // The scene prompt adds a summary of the labels currently in found, if there
                    // are any.
                    val dets = DetectLabels.summary(_state.value.found.map { it.label })
                    buildString {
                        append("Jelaskan foto ini dalam bahasa Indonesia: tempat atau suasananya ")
                        append("dan benda-benda penting yang terlihat.")
                        if (dets.isNotEmpty()) append(" Detektor otomatis melihat: $dets.")
                        append(" Singkat, maksimal 5 kalimat.")
                    }
                } else {
                    buildString {
                        append("Detektor otomatis menandai benda di foto ini sebagai ")
                        append("\"${target.label}\". Dalam bahasa Indonesia jelaskan: ini benda apa ")
                        append("(kalau detektornya salah, sebutkan yang benar), kegunaannya, ")
                        append("dan satu fakta menarik. Singkat, maksimal 5 kalimat.")
                    }
                }
                // Each partial text replaces answer; the isActive guard keeps a cancelled job from
                // overwriting a newer request.
                ai.generate(prompt, 320, images = listOf(Media.tga(crop))) { partial ->
                    _state.update { if (isActive) it.copy(answer = partial) else it }
                }
                _state.update { if (isActive) it.copy(busy = false) else it }
            } catch (e: CancellationException) {
                _state.update { if (isActive) it.copy(busy = false) else it }
            } catch (e: Exception) {
                _state.update { if (isActive) it.copy(busy = false, errMsg = e.message ?: "Gagal menjelaskan.") else it }
            }
        }
    }

    /**
     * Pads the box by 12% of its size on each side, clamps it to 0..1 and converts to pixels: a
     * box from 0.4 to 0.6 on a 1000 px width gives left 376, right 624. A region under 8 px on
     * either side returns the whole source.
     */
    private fun crop(src: Bitmap, box: RectF): Bitmap {
        val padX = box.width() * 0.12f
        val padY = box.height() * 0.12f
        val l = ((box.left - padX).coerceIn(0f, 1f) * src.width).toInt()
        val t = ((box.top - padY).coerceIn(0f, 1f) * src.height).toInt()
        val r = ((box.right + padX).coerceIn(0f, 1f) * src.width).toInt()
        val b = ((box.bottom + padY).coerceIn(0f, 1f) * src.height).toInt()
        val w = r - l; val h = b - t
        if (w < 8 || h < 8) return src
        return Bitmap.createBitmap(src, l, t, w, h)
    }

    /**
     * Closes only the answer panel; the frozen frame stays.
     */
    fun closeAnswer() {
        stopAsking()
        _state.update { it.copy(selected = null, crop = null, answer = "", errMsg = "", busy = false) }
    }

    private fun stopAsking() {
        job?.cancel()
        ai?.cancel()
    }

    fun copy(text: String) = copyText(context, text)

    /**
     * The detector is nulled after closing so a late analyze call returns early instead of using a
     * closed detector.
     */
    override fun onCleared() {
        job?.cancel()
        ai?.release()
        runCatching { detector?.close() }; detector = null
        super.onCleared()
    }
}
