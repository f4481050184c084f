package com.calteto.arka.launcher.miniapps.studio

/** Where the studio screen currently is. */
enum class StudioPhase {
    /**
     * Declaration order fixes each ordinal, so reordering changes any ordinal-based comparison.
     */
    CHECKING,
    NEED_DOWNLOAD,
    DOWNLOADING,
    READY,
    GENERATING,
    RESULT,
}
