package com.calteto.arka.launcher.miniapps.studio

import android.content.Context
import android.os.StatFs
import java.io.File
import java.io.RandomAccessFile
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.ensureActive
import kotlin.coroutines.coroutineContext

/**
 * Aset Bonsai‑Image (TFLite) dari litert‑community/Bonsai‑Image‑ternary‑4B. Tidak dibundel di APK,
 * melainkan diunduh; seluruh file dilaporkan sebagai SATU progres.
 *
 * Dua set resolusi: [FILES_256] selalu dibutuhkan; [FILES_512] TAMBAHAN khusus resolusi 512²,
 * disimpan di file terpisah sehingga 256 dan 512 bisa ada bersamaan.
 *
 * Diunduh lewat HTTP biasa dengan resume via Range.
 */
object BonsaiAssets {

    private const val REVISION = "317d577f5f962eb2d5a3980bca2ce047a8338212"

    // Sumber snapshot yang di‑pin di Hugging Face.
    private const val BASE =
        "https://huggingface.co/litert-community/Bonsai-Image-ternary-4B" +
            "/resolve/$REVISION/"

    /** File runtime beserta ukuran byte‑nya pada commit yang di‑pin (untuk verifikasi unduhan). */
    val FILES_256: Map<String, Long> = linkedMapOf(
        "pipeline_meta.json" to 6_577L,
        "tokenizer/vocab.json" to 2_776_833L,
        "tokenizer/merges.txt" to 1_671_853L,
        "vae_dec_256_fp32.tflite" to 198_831_180L,
        "textenc_int4.tflite" to 1_798_100_240L,
        "dit_256_int4b32.tflite" to 2_267_356_304L,
    )

    /** Biaya tambahan kalau resolusi 512² dipilih — terpisah dari [FILES_256]. */
    val FILES_512: Map<String, Long> = linkedMapOf(
        "vae_dec_fp32.tflite" to 198_831_180L,
        "dit_int4b32.tflite" to 2_267_355_872L,
    )

    /** Ukuran paket 256² penuh (unduhan minimum). */
    val TOTAL_BYTES: Long = FILES_256.values.sum()

    /** Ukuran tambahan paket 512² saat user memilihnya. */
    val EXTRA_512_BYTES: Long = FILES_512.values.sum()

    // Cadangan ruang ~1 GB yang ditambahkan ke neededBytes().
    const val SPARE_BYTES: Long = 1_000_000_000L

    /**
     * Only 512 selects FILES_512, which holds just the extra files. Any other size gives the 256²
     * set.
     */
    fun filesFor(size: Int): Map<String, Long> = if (size == 512) FILES_512 else FILES_256

    /**
     * This falls back to internal storage when external storage is unavailable. The folder is
     * created on every call.
     */
    fun dir(context: Context): File =
        File(context.getExternalFilesDir(null) ?: context.filesDir, "bonsai").apply { mkdirs() }

    fun file(context: Context, path: String) = File(dir(context), path)

    /** Semua file di manifest sudah ada dan ukurannya cocok (plus set 512² bila [size] 512). */
    fun isInstalled(context: Context, size: Int = 256): Boolean =
        FILES_256.all { (rel, bytes) -> file(context, rel).let { it.length() == bytes } } &&
            (size != 512 ||
                FILES_512.all { (rel, bytes) -> file(context, rel).let { it.length() == bytes } })

    /** byte yang sudah di‑disk (termasuk resume .part), dihitung terhadap manifest yang dipilih. */
    fun downloadedBytes(context: Context, files: Map<String, Long> = FILES_256): Long =
        files.entries.sumOf { (rel, bytes) ->
            val f = file(context, rel)
            // A partial file counts up to the manifest size, so an oversized .part cannot push
            // progress past the total.
            if (f.length() == bytes) bytes else File(f.path + ".part").length().coerceAtMost(bytes)
        }

    /** byte bebas di volume tempat folder aset berada. */
    fun freeBytes(context: Context): Long = StatFs(dir(context).path).availableBytes

    /** byte yang masih dibutuhkan: sisa paket 256² + cadangan [SPARE_BYTES]. */
    fun neededBytes(context: Context): Long = (TOTAL_BYTES - downloadedBytes(context)) + SPARE_BYTES

    /** Mengunduh semua file yang belum ada. onProgress(bytesDownloaded, bytesTotal). Resumable.
     *  Manifest default [FILES_256]; berikan [FILES_512] untuk resolusi 512. */
    suspend fun download(
        context: Context,
        files: Map<String, Long> = FILES_256,
        onProgress: (Long, Long) -> Unit,
    ) {
        // For FILES_256 this is 4,268,742,987 bytes. For FILES_512 it is 2,466,187,052 bytes.
        // Progress covers only the chosen manifest.
        val total = files.values.sum()
        // Starting from what is already on disk keeps resumed progress continuous.
        var done = downloadedBytes(context, files)
        onProgress(done, total)
        for ((rel, bytes) in files) {
            val dest = file(context, rel)
            // Matching size is the only completeness check.
            if (dest.length() == bytes) continue
            dest.parentFile?.mkdirs()
            val part = File(dest.path + ".part")
            var resumeAt = part.length().coerceAtMost(bytes)
            // A full-size .part left over from an interrupted rename is promoted without any
            // request.
            if (resumeAt == bytes && part.renameTo(dest)) continue
            val conn = (URL(BASE + rel).openConnection() as HttpURLConnection).apply {
                instanceFollowRedirects = true
                connectTimeout = 20_000
                readTimeout = 60_000
                if (resumeAt > 0) setRequestProperty("Range", "bytes=$resumeAt-")
            }
            try {
                val code = conn.responseCode
                // 200 saat kita minta Range = server abaikan resume → mulai ulang file ini.
                if (code == HttpURLConnection.HTTP_OK && resumeAt > 0) {
                    // Those bytes were already counted by downloadedBytes and will arrive again,
                    // so they are subtracted.
                    done -= resumeAt; part.delete(); resumeAt = 0L
                } else if (code != HttpURLConnection.HTTP_PARTIAL && code != HttpURLConnection.HTTP_OK) {
                    // Any status other than 200 or 206 aborts the run. Files finished earlier stay
                    // in place.
                    error("Unduhan $rel gagal (HTTP $code).")
                }
                RandomAccessFile(part, "rw").use { raf ->
                    raf.seek(resumeAt)
                    conn.inputStream.use { input ->
                        val buf = ByteArray(1 shl 20)
                        while (true) {
                            // Hentikan unduhan bila coroutine dibatalkan.
                            coroutineContext.ensureActive()
                            val r = input.read(buf)
                            if (r < 0) break
                            raf.write(buf, 0, r)
                            done += r
                            onProgress(done, total)
                        }
                    }
                }
            } finally {
                // This runs on error or cancellation too. The .part stays on disk for a later
                // resume.
                conn.disconnect()
            }
            // A short body never becomes the final file, because the rename happens only after
            // this size check.
            if (part.length() != bytes) error("$rel tidak lengkap (${part.length()} dari $bytes byte). Coba lagi.")
            if (!part.renameTo(dest)) error("Gagal menyimpan $rel.")
        }
        // The final report also fires when every file was already present.
        onProgress(total, total)
    }

    /** Hapus set 512² sambil mempertahankan 256². */
    fun delete512(context: Context) {
        // This removes both the final file and its .part, and leaves the 256² files alone.
        FILES_512.keys.forEach { rel -> file(context, rel).delete(); File(file(context, rel).path + ".part").delete() }
    }

    /** Hapus semua aset. */
    fun delete(context: Context) {
        // This also removes the .part files. The next dir() call recreates the folder.
        dir(context).deleteRecursively()
    }
}
