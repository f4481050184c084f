/*
 * Runs a LiteRT segmentation model to turn a photo into a soft foreground mask at the photo's own
 * size. The constructor tries the GPU and falls back to a four-thread CPU model if creation
 * throws, recording which one it used. Each instance makes one set of input and output buffers and
 * reuses them on every run, and close releases them before the model.
 */
package com.calteto.arka.launcher.miniapps.cutout

import android.graphics.Bitmap
import android.util.Log
import com.google.ai.edge.litert.Accelerator
import com.google.ai.edge.litert.CompiledModel
import com.google.ai.edge.litert.TensorBuffer
import java.io.File

/**
 * One-tap segmentation with the on-device ormbg model, no prompt needed.
 * Runs on the GPU when it can, else on the CPU with 4 threads. The raw
 * output is min-max stretched and resized back to the photo's size.
 */
class AutoMask(file: File) : AutoCloseable {
    /**
     * Assigned exactly once in init, from whichever accelerator was created successfully.
     */
    private val model: CompiledModel
    /**
     * Holds "GPU" or "CPU", matching the model that was actually created.
     */
    val accelerator: String

    init {
        // Any Throwable, not only exceptions, counts as a GPU failure and yields null.
        val gpu = try {
            CompiledModel.create(
                file.path, CompiledModel.Options(Accelerator.GPU),
            )
        } catch (t: Throwable) {
            Log.w("Cutout", "ormbg GPU failed, using CPU: ${t.message}")
            null
        }
        if (gpu != null) {
            model = gpu
            accelerator = "GPU"
        } else {
            model = CompiledModel.create(
                file.path,
                CompiledModel.Options(Accelerator.CPU).apply {
                    cpuOptions = CompiledModel.CpuOptions(4, null, null)
                },
            )
            accelerator = "CPU"
        }
        Log.d("Cutout", "ormbg on " + accelerator)
    }

    /**
     * These are declared after init so that model is already assigned when their initializers run.
     */
    private val inputs: List<TensorBuffer> = model.createInputBuffers()
    private val outputs: List<TensorBuffer> = model.createOutputBuffers()

    fun run(photo: Bitmap): Mask {
        val scaled = Bitmap.createScaledBitmap(
            photo, CutoutMath.SIZE, CutoutMath.SIZE, true,
        )
        val px = IntArray(CutoutMath.SIZE * CutoutMath.SIZE)
        scaled.getPixels(px, 0, CutoutMath.SIZE, 0, 0, CutoutMath.SIZE, CutoutMath.SIZE)
        if (scaled != photo) scaled.recycle()
        inputs[0].writeFloat(CutoutMath.toPlanar(px))
        model.run(inputs, outputs)
        val alpha = CutoutMath.minMax(outputs[0].readFloat())
        return CutoutMath.resize(
            alpha, CutoutMath.SIZE, CutoutMath.SIZE, photo.width, photo.height,
        )
    }

    override fun close() {
        inputs.forEach { it.close() }
        outputs.forEach { it.close() }
        model.close()
    }
}
