package com.calteto.arka.launcher.miniapps.promptlab

/** Deskripsi satu parameter template. */
data class ParamSpec(
    val key: String,
    val label: String,
    val type: ParamType = ParamType.TEXT,
    val options: List<String> = emptyList(),
    val required: Boolean = true,
)
