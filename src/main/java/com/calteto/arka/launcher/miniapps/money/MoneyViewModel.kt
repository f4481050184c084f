package com.calteto.arka.launcher.miniapps.money

/**
 * Tag for this mini app's log lines.
 */
private const val TAG = "CatatUang"
