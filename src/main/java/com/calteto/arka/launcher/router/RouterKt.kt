@file:JvmName("RouterKt")

package com.calteto.arka.launcher.router

/**
 * Log tag for this package, matching the string RouterService logs under.
 */
private const val TAG = "Router"
