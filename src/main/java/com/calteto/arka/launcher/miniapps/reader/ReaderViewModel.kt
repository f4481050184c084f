package com.calteto.arka.launcher.miniapps.reader

private const val MAX_PARTS = 8
