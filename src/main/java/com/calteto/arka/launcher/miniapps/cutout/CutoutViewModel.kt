package com.calteto.arka.launcher.miniapps.cutout

private const val MAX_SIDE = 1600
private const val TAG = "Cutout"
