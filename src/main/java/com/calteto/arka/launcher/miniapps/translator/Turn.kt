package com.calteto.arka.launcher.miniapps.translator

/**
 * One turn in the conversation.
 *
 * [original]   — the text as it was said.
 * [translated] — its translation.
 * [side]       — which side produced it.
 * [lang]       — the language of [original].
 */
data class Turn(
    val id: Long,
    val side: Side,
    val lang: Lang,
    val original: String,
    val translated: String,
)
