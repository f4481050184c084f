package com.calteto.arka.launcher.miniapps.mcp

/** Isi rekaman katalog. `{name}` di [url] diganti nilai dari [vars]. */
data class CatalogServer(
    val id: String,
    val title: String,
    val description: String,
    val url: String,
    val headers: List<HeaderSpec> = emptyList(),
    val vars: List<UrlVar> = emptyList(),
    val website: String = "",
    val curated: Boolean = false,
    val category: String = "",
    /** Butuh akun (login OAuth) — bukan sekadar isi token/URL. */
    val oauth: Boolean = false,
) {
    /** Inti hostname untuk badge di kartu (mis. `sentry.dev`). */
    val host: String
        get() = url.substringAfter("://").substringBefore('/').substringBefore('?').substringBefore(':')

    /** URL siap pakai setelah `{var}` diisi — fallback ke `default` kalau kosong. */
    fun resolvedUrl(values: Map<String, String>): String {
        var out = url
        vars.forEach { v ->
            val value = values[v.name]?.trim().orEmpty().ifEmpty { v.default }
            // Every occurrence is replaced. With no value and an empty default, the placeholder
            // becomes empty. Placeholders with no matching var stay literal.
            out = out.replace("{${v.name}}", value)
        }
        return out
    }

    /** Header siap pakai: prefix auto ditambal + header kosong dibuang. */
    fun resolvedHeaders(values: Map<String, String>): Map<String, String> =
        headers.mapNotNull { h ->
            val typed = values[h.name]?.trim().orEmpty().ifEmpty { h.default }
            // Blank results are dropped, so an optional header left empty is never sent at all.
            h.value(typed).takeIf { it.isNotBlank() }?.let { h.name to it }
        }.toMap()

    /** Field yang (masih) wajib tapi belum terisi/punya default. */
    fun missing(values: Map<String, String>): List<String> {
        val headerMissing = headers.filter {
            // Whitespace-only input counts as missing, matching the trim applied before use.
            // Header names come first, then var names.
            it.required && values[it.name].orEmpty().isBlank() && it.default.isBlank()
        }.map { it.name }
        val varMissing = vars.filter {
            it.required && values[it.name].orEmpty().isBlank() && it.default.isBlank()
        }.map { it.name }
        return headerMissing + varMissing
    }
}
