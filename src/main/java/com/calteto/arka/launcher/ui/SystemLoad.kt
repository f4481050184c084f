package com.calteto.arka.launcher.ui

/** CPU / RAM / storage / battery snapshot. */
data class SystemLoad(val cpu: Gauge, val ram: Gauge, val storage: Gauge, val battery: Gauge)
