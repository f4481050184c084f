package com.calteto.arka

internal data class DownloadState(val done: Long, val total: Long, val speed: Long)
