/*
 * Describes one downloadable model and builds its Hugging Face URL from repo, revision and file
 * name.
 */
package com.calteto.arka

data class GemmaModel(
    val id: String,
    val name: String,
    val repo: String,
    val fileName: String,
    val revision: String,
    val sizeBytes: Long,
    val minRamGb: Int,
    val maxTokens: Int = 4096,
) {
    val url: String get() = "https://huggingface.co/$repo/resolve/$revision/$fileName"
}
