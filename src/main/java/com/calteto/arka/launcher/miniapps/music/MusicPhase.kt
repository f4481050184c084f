package com.calteto.arka.launcher.miniapps.music

/** Where the controller is in its lifecycle. */
enum class MusicPhase { CHECKING, NEED_DOWNLOAD, DOWNLOADING, READY }
