/*
 * Holds the fixed list of supported models and finds them by id, and reports the device's total
 * memory in the same whole-gigabyte unit as minRamGb.
 */
package com.calteto.arka

import android.app.ActivityManager
import android.content.Context

object ModelCatalog {

    val E2B = GemmaModel(
        id = "gemma-4-e2b",
        name = "Gemma 4 E2B",
        repo = "litert-community/gemma-4-E2B-it-litert-lm",
        fileName = "gemma-4-E2B-it.litertlm",
        revision = "6e5c4f1e395deb959c494953478fa5cec4b8008f",
        sizeBytes = 2_588_147_712L,
        minRamGb = 8,
        maxTokens = 8192,
    )

    val E4B = GemmaModel(
        id = "gemma-4-e4b",
        name = "Gemma 4 E4B",
        repo = "litert-community/gemma-4-E4B-it-litert-lm",
        fileName = "gemma-4-E4B-it.litertlm",
        revision = "28299f30ee4d43294517a4ac93abd6163412f07f",
        sizeBytes = 3_659_530_240L,
        minRamGb = 12,
    )

    val ALL = listOf(E2B, E4B)

    /**
     * Returns null for an unknown or null id.
     */
    fun byId(id: String?): GemmaModel? = ALL.find { it.id == id }

    /** RAM total perangkat dalam GB desimal, dibulatkan ke atas. */
    fun deviceRamGb(context: Context): Int {
        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val mi = ActivityManager.MemoryInfo()
        am.getMemoryInfo(mi)
        // Divides by 1e9, not 2^30, so 7,700,000,000 bytes gives ceil(7.7) = 8.
        return Math.ceil(mi.totalMem / 1e9).toInt()
    }
}
