package com.calteto.arka.launcher.miniapps.music

import android.content.Context
import android.os.StatFs
import java.io.File
import java.io.RandomAccessFile
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

/**
 * ACE-Step model bundle: one manifest, downloadable with HTTP Range resume and
 * size verification. Pinned to a fixed HuggingFace revision.
 */
object MusicAssets {
    private const val REVISION = "666ac70204440867d8c01ba4b119cc79c95b370a"
    private const val BASE =
        "https://huggingface.co/Serveurperso/ACE-Step-1.5-GGUF/resolve/$REVISION/"
    const val LM = "acestep-5Hz-lm-0.6B-Q8_0.gguf"
    const val DIT = "acestep-v15-turbo-Q4_K_M.gguf"

    /** file → exact byte size (stored under its final name only when complete) */
    val FILES: Map<String, Long> = linkedMapOf(
        LM to 709_846_656L,
        "Qwen3-Embedding-0.6B-Q8_0.gguf" to 784_144_960L,
        DIT to 1_445_710_272L,
        "vae-BF16.gguf" to 337_420_928L
    )

    /**
     * 709,846,656 + 784,144,960 + 1,445,710,272 + 337,420,928 = 3,277,122,816 bytes, so a fresh
     * install needs 4,277,122,816 bytes free.
     */
    val TOTAL_BYTES = FILES.values.sum()

    /** One free gigabyte on top of the bundle. */
    const val SPARE_BYTES = 1_000_000_000L

    /** App-specific external dir, falling back to internal storage. */
    fun dir(context: Context): File {
        val base = context.getExternalFilesDir(null) ?: context.filesDir
        return File(base, "acestep").apply { mkdirs() }
    }

    private fun file(context: Context, name: String) = File(dir(context), name)

    /**
     * A file counts only at its exact size. A shorter or longer file is treated as missing.
     */
    fun isInstalled(context: Context): Boolean =
        FILES.all { (name, size) -> file(context, name).length() == size }

    /** Exact bytes already downloaded (complete files + partial [.part] files). */
    fun downloadedBytes(context: Context): Long =
        FILES.entries.sumOf { (name, size) ->
            val done = file(context, name)
            // A partial file is capped at the expected size so it never inflates the progress
            // total.
            if (done.length() == size) size
            else minOf(File(done.path + ".part").length(), size)
        }

    fun freeBytes(context: Context): Long = StatFs(dir(context).path).availableBytes

    /** Space needed: the remaining bundle bytes plus the spare gigabyte. */
    fun neededBytes(context: Context): Long =
        TOTAL_BYTES - downloadedBytes(context) + SPARE_BYTES

    /**
     * Download (or resume) the missing bundle. onProgress(doneBytes, totalBytes)
     * counts the whole bundle so resumed progress is continuous; streams to disk
     * in 1 MiB chunks; verifies exact size; renames .part → final.
     * Checks for coroutine cancellation before each chunk.
     */
    suspend fun download(
        context: Context,
        onProgress: (done: Long, total: Long) -> Unit
    ) {
        // Start from bytes already on disk so progress picks up where an earlier run stopped.
        var doneBase = downloadedBytes(context)
        onProgress(doneBase, TOTAL_BYTES)
        for ((name, size) in FILES) {
            val final = file(context, name)
            if (final.length() == size) continue
            val part = File(final.path + ".part")
            var resume = minOf(part.length(), size)
            if (resume == size) {
                // complete .part (from an interrupted previous install) → finalize
                if (part.renameTo(final)) continue
            }
            val conn = URL(BASE + name).openConnection() as HttpURLConnection
            try {
                conn.instanceFollowRedirects = true
                conn.connectTimeout = 20_000
                conn.readTimeout = 60_000
                if (resume > 0) conn.setRequestProperty("Range", "bytes=$resume-")
                val code = conn.responseCode
                // A 200 reply to a ranged request carries the whole file. Dropping the old bytes
                // keeps them from being counted twice.
                if (code == HttpURLConnection.HTTP_OK && resume > 0) {
                    // server ignored the Range → restart this file from scratch
                    doneBase -= resume
                    part.delete()
                    resume = 0
                } else if (code != HttpURLConnection.HTTP_PARTIAL &&
                    code != HttpURLConnection.HTTP_OK
                ) {
                    throw IllegalStateException("Unduhan $name gagal (HTTP $code).")
                }
                // "rw" keeps existing bytes. Seeking to resume appends after them, or writes from
                // the start after a restart.
                RandomAccessFile(part, "rw").use { out ->
                    out.seek(resume)
                    conn.inputStream.use { input ->
                        val buf = ByteArray(1 shl 20)
                        while (true) {
                            // Cancellation stops between chunks and leaves the .part file, so a
                            // later call resumes from it.
                            currentCoroutineContext().ensureActive()
                            val n = input.read(buf)
                            if (n < 0) break
                            out.write(buf, 0, n)
                            doneBase += n
                            onProgress(doneBase, TOTAL_BYTES)
                        }
                    }
                }
            } finally {
                // Runs on success, error and cancellation alike.
                conn.disconnect()
            }
            // A stream that ended early leaves the .part file in place, so a retry resumes rather
            // than restarts.
            if (part.length() != size) {
                throw IllegalStateException(
                    "$name tidak lengkap (${part.length()} dari $size byte). Coba lagi."
                )
            }
            if (!part.renameTo(final)) {
                throw IllegalStateException("Gagal menyimpan $name.")
            }
        }
        // Reports completion even when every file was already present.
        onProgress(TOTAL_BYTES, TOTAL_BYTES)
    }

    fun delete(context: Context) {
        dir(context).deleteRecursively()
    }
}
