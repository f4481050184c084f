/*
 * Pairs first- and second-person pronouns with a sample phrase for each style.
 */
package com.calteto.arka

/** Gaya bicara script Podcast. */
enum class PodcastStyle(val aku: String, val kamu: String, val contoh: String) {
    GUE("gue", "lo", "lo sendiri gimana?"),
    AKU("aku", "kamu", "kamu sendiri gimana?"),
}
