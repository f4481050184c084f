package com.calteto.arka.launcher.ui

/**
 * A null used counts as 0, so warn defaults to false; for example, 0.85 yields true.
 */
data class Gauge(val used: Float?, val detail: String, val warn: Boolean = (used ?: 0f) >= 0.85f)
