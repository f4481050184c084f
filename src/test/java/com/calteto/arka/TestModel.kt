package com.calteto.arka

import android.content.Context
import java.io.RandomAccessFile

/**
 * Puts a "downloaded" model where ModelDownloader looks: the engine stand-in's rules (`fragment => reply` lines),
 * a NUL, then zeros up to the exact size the catalog names (a sparse file).
 */
fun installModel(ctx: Context, rules: String, model: GemmaModel = ModelCatalog.E2B) {
    val f = ModelDownloader.file(ctx, model).apply { parentFile!!.mkdirs() }
    RandomAccessFile(f, "rw").use {
        it.setLength(0)
        it.write(rules.toByteArray() + 0)
        it.setLength(model.sizeBytes)
    }
}
