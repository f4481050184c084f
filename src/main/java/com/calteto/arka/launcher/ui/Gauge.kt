package com.calteto.arka.launcher.ui

/**
 * A null fraction counts as 0, so warn defaults to false; for example, 0.85 yields true.
 */
data class Gauge(val fraction: Float?, val label: String, val warn: Boolean = (fraction ?: 0f) >= 0.85f)
