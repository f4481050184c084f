/*
 * Stand-in for LiteRT (com.google.ai.edge.litert), which no registry serves: a compiled model that opens its file (a
 * missing one fails) and runs as a plain background remover. The input is planar RGB (three planes of n pixels); the
 * output, n values, is each pixel's colour distance from the mean colour of the square image's border. The GPU
 * accelerator fails to compile (no GPU), so the caller's CPU path runs.
 */
package com.google.ai.edge.litert

import java.io.RandomAccessFile
import kotlin.math.sqrt

enum class Accelerator { CPU, GPU }

class TensorBuffer : AutoCloseable {
    internal var data = FloatArray(0)

    fun writeFloat(values: FloatArray) {
        data = values.copyOf()
    }

    fun readFloat(): FloatArray = data.copyOf()

    override fun close() {
        data = FloatArray(0)
    }
}

class CompiledModel private constructor(private val file: RandomAccessFile) : AutoCloseable {
    class CpuOptions(val numThreads: Int?, val xnnPackFlags: Int?, val xnnPackWeightCachePath: String?)

    class Options(val accelerator: Accelerator) {
        var cpuOptions: CpuOptions? = null
    }

    fun createInputBuffers() = listOf(TensorBuffer())

    fun createOutputBuffers() = listOf(TensorBuffer())

    fun run(inputs: List<TensorBuffer>, outputs: List<TensorBuffer>) {
        val rgb = inputs[0].data
        val n = rgb.size / 3
        val side = sqrt(n.toDouble()).toInt()
        val border = (0 until n).filter { it / side == 0 || it / side == side - 1 || it % side == 0 || it % side == side - 1 }
        val mean = FloatArray(3) { c -> border.sumOf { rgb[c * n + it].toDouble() }.toFloat() / border.size }
        outputs[0].data = FloatArray(n) { i ->
            sqrt((0..2).sumOf { c -> (rgb[c * n + i] - mean[c]).let { it * it }.toDouble() }).toFloat()
        }
    }

    override fun close() = file.close()

    companion object {
        @JvmStatic
        fun create(path: String, options: Options): CompiledModel {
            check(options.accelerator != Accelerator.GPU) { "GPU accelerator is not available on this device" }
            return CompiledModel(RandomAccessFile(path, "r"))
        }
    }
}
