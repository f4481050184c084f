/*
 * Lists the three phases the reader can be in: LOADING, NO_MODEL and READY.
 */
package com.calteto.arka.launcher.miniapps.reader

enum class ReaderPhase { LOADING, NO_MODEL, READY }
