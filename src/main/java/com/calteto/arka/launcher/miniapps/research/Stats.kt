package com.calteto.arka.launcher.miniapps.research

/** Median and range of the counted values; [outliers] holds indices into the values given to [ResearchText.stats]. */
data class Stats(val median: Double, val min: Double, val max: Double, val count: Int, val outliers: Set<Int>)
