package com.calteto.arka.launcher.miniapps.scribe

/**
 * Batas panjang rekaman, dalam detik.
 */
const val SCRIBE_MAX_SECONDS = 15 * 60
