/*
 * Lists four wallpaper moods, each with its display label.
 */
package com.calteto.arka.launcher.ui

/** Wallpaper = suasana. */
enum class Wallpaper(val label: String) {
    ORBITAL("Orbital"),
    SENJA("Senja"),
    LAUT("Laut"),
    MALAM("Malam"),
}
