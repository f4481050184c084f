/*
 * Downloads any missing Supertonic model files into one app-specific folder and reports progress
 * as a fraction. download first sends a HEAD request for each missing file to add up the expected
 * bytes. It then streams each file by GET into a ".part" file and renames it when finished,
 * checking for coroutine cancellation before each file and each buffer. dir and isInstalled use
 * the same folder, so the install check sees what download wrote.
 */
package com.calteto.arka

import android.content.Context
import android.util.Log
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

private const val TAG = "ArkaSupertonicModel"

/**
 * Unduh model Supertonic-3 (~400 MB, file sesuai
 * [SupertonicTts.REQUIRED_FILES] plus LICENSE) dari HuggingFace ke
 * penyimpanan eksternal aplikasi (atau internal bila tidak tersedia).
 *
 * URL di-pin ke [REVISION] (commit hash, bukan branch).
 */
object SupertonicModel {
    const val APPROX_SIZE_MB = 400

    const val REVISION = "3cadd1ee6394adea1bd021217a0e650ede09a323"
    private const val BASE =
        "https://huggingface.co/Supertone/supertonic-3/resolve/$REVISION/"

    fun dir(context: Context): File =
        File(context.getExternalFilesDir(null) ?: context.filesDir, "supertonic3")

    fun isInstalled(context: Context): Boolean =
        SupertonicTts.isInstalled(dir(context))


    /**
     * Unduh hanya file yang belum ada. Tiap file ditulis ke berkas ".part"
     * lalu di-rename; progres dihitung dari total ukuran hasil HEAD.
     */
    suspend fun download(context: Context, onProgress: (Float) -> Unit) {
        val dir = dir(context)
        val files = SupertonicTts.REQUIRED_FILES + "LICENSE"
        val pending = linkedMapOf<String, Long>()
        for (name in files) {
            // Only absent files are queued, so a rerun after a failure skips files already renamed
            // into place. A leftover .part file is simply overwritten.
            if (!File(dir, name).isFile) pending[name] = headSize(BASE + name)
        }
        // The floor of 1 prevents division by zero when nothing is pending or every HEAD size came
        // back as 0.
        val total = pending.values.sum().coerceAtLeast(1L)
        var done = 0L
        for ((name, _) in pending) {
            currentCoroutineContext().ensureActive()
            val out = File(dir, name).also { it.parentFile?.mkdirs() }
            val tmp = File(out.parentFile, out.name + ".part")
            val conn = open(BASE + name)
            try {
                if (conn.responseCode !in 200..299) error("HTTP ${conn.responseCode} untuk $name")
                conn.inputStream.use { input -> FileOutputStream(tmp).use { output ->
                    val buf = ByteArray(256 * 1024)
                    while (true) {
                        currentCoroutineContext().ensureActive()
                        val n = input.read(buf)
                        if (n < 0) break
                        output.write(buf, 0, n)
                        done += n
                        // Example: with a total of 400 MB and 100 MB written, this reports 0.25.
                        // coerceIn caps the value at 1 if the bodies outgrow their HEAD sizes.
                        onProgress((done.toFloat() / total).coerceIn(0f, 1f))
                    }
                } }
            } finally { conn.disconnect() }
            // Renaming only after the full stream means an interrupted transfer never leaves a
            // file that passes the isFile check above.
            if (!tmp.renameTo(out)) error("Gagal menyimpan $name")
            Log.d(TAG, "Downloaded $name")
        }
        // This still reports completion when nothing was pending.
        onProgress(1f)
    }

    private fun headSize(url: String): Long {
        val conn = open(url, "HEAD")
        // contentLengthLong is -1 when the length is unknown, and it is clamped to 0 here.
        return try { conn.contentLengthLong.coerceAtLeast(0) } finally { conn.disconnect() }
    }

    private fun open(url: String, method: String = "GET") =
        (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = method; instanceFollowRedirects = true
            connectTimeout = 15_000; readTimeout = 30_000
        }
}
