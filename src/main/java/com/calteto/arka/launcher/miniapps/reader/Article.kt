package com.calteto.arka.launcher.miniapps.reader

/** A text to summarise: its title and its readable body. */
data class Article(val title: String, val text: String)
