package com.calteto.arka.launcher.miniapps.scribe

/** Satu baris: detik sejak awal + teks. */
data class Segment(val startSec: Int, val text: String)
