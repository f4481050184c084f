package com.calteto.arka.launcher.miniapps.reader

/** Internal screens of the miniapp. */
enum class ReaderScreen { HOME, WORK, RESULT }
