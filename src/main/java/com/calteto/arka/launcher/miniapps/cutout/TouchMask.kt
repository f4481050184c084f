/*
 * Cuts out the item under a tap by running MediaPipe's InteractiveSegmenter on a photo. The model
 * is loaded from a file path when the object is built. setImage must be called before at, which
 * sends one positive point and turns the float mask into a scaled Mask through CutoutMath. close
 * releases the segmenter.
 */
package com.calteto.arka.launcher.miniapps.cutout

import android.content.Context
import android.graphics.Bitmap
import com.google.mediapipe.framework.image.BitmapImageBuilder
import com.google.mediapipe.framework.image.ByteBufferExtractor
import com.google.mediapipe.tasks.components.containers.NormalizedKeypoint
import com.google.mediapipe.tasks.core.BaseOptions
import com.google.mediapipe.tasks.vision.interactivesegmenter.InteractiveSegmenter
import com.google.mediapipe.tasks.vision.interactivesegmenter.InteractiveSegmenterOptions
import com.google.mediapipe.tasks.vision.interactivesegmenter.Stroke
import java.io.File

/**
 * Cutout lewat sentuhan: satu titik POSITIF ke InteractiveSegmenter, tanpa titik negatif.
 */
class TouchMask(file: File, context: Context) : AutoCloseable {
    /**
     * The model path is an absolute file path, and it is loaded here, so a bad file fails at
     * construction.
     */
    private val seg: InteractiveSegmenter = InteractiveSegmenter.createFromOptions(
        context,
        InteractiveSegmenterOptions.builder()
            .setBaseOptions(BaseOptions.builder().setModelAssetPath(file.absolutePath).build())
            .build(),
    )

    fun setImage(photo: Bitmap) {
        // Any other config is copied to an immutable ARGB_8888 bitmap before it is handed to the
        // segmenter.
        val argb = if (photo.config == Bitmap.Config.ARGB_8888) photo
        else photo.copy(Bitmap.Config.ARGB_8888, false)
        seg.setImage(BitmapImageBuilder(argb).build())
    }

    /** Mask item di sekitar titik ketuk (koordinat ternormalisasi), diskalakan ke outW x outH. */
    fun at(nx: Float, ny: Float, outW: Int, outH: Int): Mask {
        // A single completed stroke with one positive point; no negative points are sent.
        val p = Stroke.builder().setBrushMode(Stroke.BrushMode.POSITIVE)
            .setPoints(listOf(NormalizedKeypoint.create(nx, ny))).setCompleted(true).build()
        val r = seg.segment(listOf(p))
        // The mask bytes are read as floats and copied into an array sized to the buffer.
        val b = ByteBufferExtractor.extract(r).asFloatBuffer()
        val f = FloatArray(b.capacity())
        b.get(f)
        // The mask keeps the segmenter's own size r.width x r.height until resize scales it to
        // outW x outH.
        return CutoutMath.resize(CutoutMath.crisp(f), r.width, r.height, outW, outH)
    }

    override fun close() = seg.close()
}
