package com.calteto.arka.launcher.miniapps.money

/** A spending/income bucket with its keywords. */
data class Category(val id: String, val label: String, val flow: Flow, val words: List<String>)
