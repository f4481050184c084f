package com.calteto.arka

import android.content.Context
import android.os.Looper
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.io.RandomAccessFile
import java.time.Duration

/** Puts a "downloaded" model where ModelDownloader looks (see [writeModel]). */
fun installModel(ctx: Context, rules: String, model: GemmaModel = ModelCatalog.E2B) =
    writeModel(ModelDownloader.file(ctx, model), rules, model.sizeBytes)

/**
 * A model file for the engine stand-in: its rules (`fragment => reply` lines), a NUL, then zeros up to the exact
 * [size] the catalog names (a sparse file).
 */
fun writeModel(f: File, rules: String, size: Long) {
    f.parentFile!!.mkdirs()
    RandomAccessFile(f, "rw").use {
        it.setLength(0)
        it.write(rules.toByteArray() + 0)
        it.setLength(size)
    }
}

/** Idles the main looper (its clock moving with the real one) until [done] holds, failing after [seconds]. */
fun until(what: String, seconds: Int = 15, done: () -> Boolean) {
    val end = System.currentTimeMillis() + seconds * 1000L
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        Thread.sleep(20)
    }
}
