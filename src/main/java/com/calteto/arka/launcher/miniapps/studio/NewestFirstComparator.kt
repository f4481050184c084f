package com.calteto.arka.launcher.miniapps.studio

/**
 * Named comparator implementing descending `createdAt` order (newest first), used when
 * sorting the loaded history.
 */
internal class NewestFirstComparator : Comparator<StudioImage> {
    /**
     * Comparing b to a gives descending order, and equal times compare as 0.
     */
    override fun compare(a: StudioImage, b: StudioImage): Int =
        /* descending createdAt order */ b.createdAt.compareTo(a.createdAt)
}
