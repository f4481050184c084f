/*
 * Enumerates four phases: checking, needing download, downloading, ready.
 */
package com.calteto.arka.launcher.miniapps.cutout

enum class CutoutPhase {
    CHECKING, NEED_DOWNLOAD, DOWNLOADING, READY,
}
