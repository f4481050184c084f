package com.calteto.arka.launcher.miniapps

import android.content.Context
import android.os.StatFs
import java.io.File
import java.io.RandomAccessFile
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

/**
 * Paket aset yang diunduh dari Hugging Face. Tiap file ditulis dulu ke `<file>.part`,
 * sehingga unduhan terputus tinggal disambung (bukan ulang dari nol), dan file hanya
 * dinamai resminya setelah ukurannya pas.
 */
class HfAssets(
    private val repo: String,
    private val commit: String,
    private val dirName: String,
    val files: Map<String, Long>, // nama-file relatif -> ukuran byte (untuk progres & kelengkapan)
) {
    val totalBytes: Long = files.values.sum()

    fun dir(context: Context): File {
        // Falls back to internal storage when external storage is unavailable.
        val root = context.getExternalFilesDir(null) ?: context.filesDir
        return File(root, dirName).apply { mkdirs() }
    }

    fun file(context: Context, path: String) = File(dir(context), path)

    /** Semua berkas pas dengan ukuran yang diharapkan. */
    fun isInstalled(context: Context): Boolean =
        files.all { (name, size) -> file(context, name).length() == size }

    /** Jumlah byte yang sudah ada di disk (termasuk sisa `.part` yang dapat disambung). */
    fun downloadedBytes(context: Context): Long = files.entries.sumOf { (name, size) ->
        val f = file(context, name)
        when {
            f.length() == size -> size
            else -> File(f.path + ".part").length().coerceAtMost(size)
        }
    }

    fun freeBytes(context: Context): Long = StatFs(dir(context).path).availableBytes

    /** Ruang yang masih harus tersedia untuk menyelesaikan unduhan. */
    fun neededBytes(context: Context): Long = (totalBytes - downloadedBytes(context)) + 500_000_000L

    /**
     * Unduh sisa berkas secara berurutan, melanjutkan mana pun `.part` yang ada.
     * [onProgress] (dipanggil dari coroutine pemanggil) melaporkan total byte global saat ini / total.
     * Membatalkan coroutine menghentikan unduhan sambil menjaga `.part` tetap di disk.
     */
    suspend fun download(context: Context, onProgress: (done: Long, total: Long) -> Unit) {
        val free = freeBytes(context)
        val need = neededBytes(context)
        if (free < need) error("Ruang penyimpanan kurang (perlu sisa ${gb(need)}).")

        var done = downloadedBytes(context)
        onProgress(done, totalBytes)
        for ((name, size) in files) {
            val target = file(context, name)
            if (target.length() == size) continue // sudah selesai
            target.parentFile?.mkdirs()
            val part = File(target.path + ".part")
            // `.part` yang sudah berukuran penuh = unduhan sebelumnya selesai tapi belum di-rename;
            // cukup rename-kan saja, jangan unduh ulang.
            var partial = part.length().coerceAtMost(size)
            if (partial == size && part.renameTo(target)) continue
            val conn = (URL("https://huggingface.co/$repo/resolve/$commit/$name").openConnection() as HttpURLConnection).apply {
                instanceFollowRedirects = true
                connectTimeout = 20_000; readTimeout = 60_000
                if (partial > 0) setRequestProperty("Range", "bytes=$partial-")
            }
            try {
                val code = conn.responseCode
                when {
                    code == 206 -> Unit // server mengizinkan sambung - teruskan menambahkan ke .part
                    // The server ignored Range and is sending the whole file, so the resumed bytes
                    // leave the progress count and the write restarts at offset 0 in a fresh
                    // `.part`.
                    code == 200 && partial > 0 -> { done -= partial; partial = 0L; part.delete() } // tanpa dukungan Range - ulang file ini
                    code == 200 -> Unit
                    else -> error("Unduhan $name gagal (HTTP $code).")
                }
                // Opens `.part` without truncating it and starts writing at `partial`, so resumed
                // bytes are appended.
                RandomAccessFile(part, "rw").use { raf ->
                    raf.seek(partial)
                    conn.inputStream.use { input ->
                        val buf = ByteArray(1 shl 20)
                        while (true) {
                            // Checked once per 1 MiB read, so cancelling stops between chunks;
                            // `finally` only disconnects, so `.part` keeps what was written.
                            currentCoroutineContext().ensureActive()
                            val n = input.read(buf)
                            if (n < 0) break
                            raf.write(buf, 0, n)
                            done += n
                            onProgress(done, totalBytes)
                        }
                    }
                }
                // A stream that ends early leaves `.part` short; it stays on disk to be resumed
                // next time.
                if (part.length() != size) error("$name tidak lengkap. Coba lagi.")
                if (!part.renameTo(target)) error("Gagal menyimpan $name.")
            } finally {
                conn.disconnect()
            }
        }
        onProgress(totalBytes, totalBytes)
    }

    /** Hapus paket yang terpasang (direktori aset), termasuk sisa parsial. */
    fun delete(context: Context) {
        dir(context).deleteRecursively()
    }

    companion object {
        /**
         * Uses Locale.ROOT so the decimal separator is always '.' before it becomes ','.
         * 1_500_000_000 gives "1,5 GB"; 999_999_999 gives "999 MB".
         */
        fun gb(b: Long): String = if (b >= 1_000_000_000)
            "%.1f GB".format(Locale.ROOT, b / 1e9).replace('.', ',')
        else "${b / 1_000_000} MB"
    }
}
