package com.calteto.arka

/** Config prompt terstruktur. */
data class PromptConfig(
    val podcast: Boolean = false,
    val style: PodcastStyle = PodcastStyle.GUE,
    val expressive: Boolean = false,
    val summary: String = "",
    val widgets: Boolean = true,
) {
    /**
     * Podcast mode turns expressions on even when expressive is false.
     */
    val expressionsOn get() = expressive || podcast
    // Mode podcast boleh 2 ekspresi, selain itu cukup 1.
    val maxExpressions get() = if (podcast) 2 else 1
}
