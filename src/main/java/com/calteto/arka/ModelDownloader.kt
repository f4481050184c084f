/*
 * Downloads a model into app storage by writing a sibling .part file and renaming it into place
 * only when its length matches the catalog size. download retries downloadOnce after IOExceptions
 * with growing pauses. Each attempt resumes by sending an HTTP Range header from the current .part
 * length. Progress goes to the caller's callback about twice a second and once at the end of each
 * attempt. Cancellation is checked before each attempt and before each buffer read.
 */
package com.calteto.arka

import android.content.Context
import android.util.Log
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlin.io.use
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive

private const val TAG = "ArkaModelDownloader"

object ModelDownloader {

    /**
     * Uses external app-specific storage, or internal filesDir when that is unavailable; each
     * model gets its own folder named by id.
     */
    fun dir(context: Context, model: GemmaModel): File =
        File(context.getExternalFilesDir(null) ?: context.filesDir, "models/${model.id}")

    fun file(context: Context, model: GemmaModel): File =
        File(dir(context, model), model.fileName)

    fun isDownloaded(context: Context, model: GemmaModel): Boolean {
        val f = file(context, model)
        // Only an exact byte match counts, so a file of any other size is treated as not
        // downloaded.
        return f.isFile && f.length() == model.sizeBytes
    }

    /**
     * Unduh model dengan resume otomatis. Koneksi putus di tengah? Lanjut lagi
     * otomatis dari byte terakhir sampai ukuran cocok. onProgress: (downloaded,
     * total, bytesPerSec).
     */
    suspend fun download(
        context: Context,
        model: GemmaModel,
        onProgress: (Long, Long, Long) -> Unit,
    ) {
        if (isDownloaded(context, model)) return
        val target = file(context, model)
        target.parentFile?.mkdirs()
        // Bytes land here first, so the target exists only once complete and isDownloaded never
        // sees a partial file.
        val part = File(target.parentFile, "${target.name}.part")

        var attempts = 0
        while (true) {
            currentCoroutineContext().ensureActive()
            try {
                downloadOnce(model, part, onProgress)
                break
            } catch (e: IOException) {
                // Only IOExceptions are retried, and the sixth one is rethrown; the pauses grow
                // linearly as 2 s, 4 s, 6 s, 8 s, 10 s.
                attempts++
                if (attempts > 5) throw e
                Log.w(TAG, "Download interrupted (attempt $attempts), resuming: ${e.message}")
                delay(2000L * attempts)
            }
        }

        // Catches a stream that ended early without raising an IOException.
        if (part.length() != model.sizeBytes) {
            throw IllegalStateException(
                "Ukuran file tidak cocok (${part.length()} ≠ ${model.sizeBytes})"
            )
        }
        if (!part.renameTo(target)) {
            throw IllegalStateException("Gagal menyimpan model")
        }
    }

    private suspend fun downloadOnce(
        model: GemmaModel,
        part: File,
        onProgress: (Long, Long, Long) -> Unit,
    ) {
        var downloaded = if (part.exists()) part.length() else 0L
        // A .part already at full size skips the request, and download then only checks its size
        // and renames it.
        if (downloaded >= model.sizeBytes) return

        val conn = (URL(model.url).openConnection() as HttpURLConnection).apply {
            instanceFollowRedirects = true
            connectTimeout = 20_000
            readTimeout = 60_000
            if (downloaded > 0) setRequestProperty("Range", "bytes=$downloaded-")
        }
        try {
            val code = conn.responseCode
            if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL) {
                throw IllegalStateException("HTTP $code")
            }
            val append = code == HttpURLConnection.HTTP_PARTIAL
            // A 200 reply sends the whole file again, so the .part is overwritten from the start
            // instead of appended to.
            if (!append) downloaded = 0L // server abaikan range → mulai dari nol

            val total = model.sizeBytes
            var windowBytes = 0L
            var windowStart = System.nanoTime()
            var speed = 0L

            conn.inputStream.use { input ->
                FileOutputStream(part, append).use { output ->
                    val buf = ByteArray(512 * 1024)
                    while (true) {
                        currentCoroutineContext().ensureActive()
                        val n = input.read(buf)
                        if (n < 0) break
                        output.write(buf, 0, n)
                        downloaded += n
                        windowBytes += n
                        val now = System.nanoTime()
                        val dt = now - windowStart
                        if (dt > 500_000_000L) { // update ~2×/detik
                            // Bytes per second over the window, for example 3,000,000 bytes in
                            // 600,000,000 ns gives 5,000,000 B/s.
                            speed = windowBytes * 1_000_000_000L / dt
                            windowBytes = 0L
                            windowStart = now
                            onProgress(downloaded, total, speed)
                        }
                    }
                }
            }
            onProgress(downloaded, total, speed)
        } finally {
            conn.disconnect()
        }
    }
}
