/*
 * Three touch edit modes, each carrying an Indonesian display label.
 */
package com.calteto.arka.launcher.miniapps.cutout

enum class TouchMode(val label: String) { ADD("Tambah"), REMOVE("Buang"), ONLY("Hanya ini") }
