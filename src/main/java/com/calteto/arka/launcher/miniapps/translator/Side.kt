package com.calteto.arka.launcher.miniapps.translator

/** Pihak yang bicara dalam percakapan. */
enum class Side { ME, THEM }
