package com.calteto.arka.launcher.miniapps.translator

/** Hasil terjemah satu ucapan: transkrip [original] dan terjemahannya [translated]. */
data class Translation(val original: String, val translated: String)
