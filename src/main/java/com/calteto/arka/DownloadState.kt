/*
 * Holds download progress as three Long values: done, total and speed.
 */
package com.calteto.arka

data class DownloadState(val done: Long, val total: Long, val speed: Long)
