package com.calteto.arka.launcher.miniapps.research

/**
 * One picked source of a research, numbered [n] from 1. A new source is queued; reading fills the rest.
 */
data class Source(
    val n: Int,
    val url: String,
    val domain: String,
    val kind: String,
    val title: String,
    val snippet: String,
    val state: SrcState = SrcState.QUEUED,
    val note: String = "",
    val quote: String = "",
    val value: Double? = null,
    val cond: String = "",
    val why: String = "",
)
