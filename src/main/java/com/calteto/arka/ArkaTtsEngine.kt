/*
 * Text-to-speech engine choices, each with a display label.
 */
package com.calteto.arka

enum class ArkaTtsEngine(val label: String) {
    SUPERTONIC("Supertonic"),
    GOOGLE("Google TTS"),
}
