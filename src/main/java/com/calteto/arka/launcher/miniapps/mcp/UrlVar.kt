package com.calteto.arka.launcher.miniapps.mcp

/** Satu variabel `{name}` di URL katalog, dengan nilai [default] bila tak diisi. */
data class UrlVar(
    val name: String,
    val description: String,
    val required: Boolean,
    val default: String = "",
)
