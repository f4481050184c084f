package com.calteto.arka.launcher.miniapps.translator

/** Length of one listening turn, in seconds. */
private const val TURN_SECONDS = 30
