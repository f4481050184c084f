package com.calteto.arka

import android.content.Context
import java.io.File
import java.io.RandomAccessFile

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
