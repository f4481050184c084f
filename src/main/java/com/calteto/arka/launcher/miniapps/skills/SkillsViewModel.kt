package com.calteto.arka.launcher.miniapps.skills

import com.calteto.arka.launcher.miniapps.reader.plainText

/**
 * Matching stops at whitespace, ')', ']', '>' and quotes, so links wrapped in Markdown or HTML end
 * cleanly.
 */
private val LINK = Regex("https?://[^\\s)\\]>\"']+")

/** Buang heading Markdown dan backtick, lalu rapatkan baris kosong berlebih. */
fun displayText(text: String): String =
    Regex("\\n{3,}").replace(plainText(Regex("(?m)^\\s*#{1,6}\\s*").replace(text, "").replace("`", "")), "\n\n").trim()

/** Hingga tiga tautan unik di [text], tanpa tanda baca penutup. */
fun linksIn(text: String): List<String> =
    LINK.findAll(text).map { it.value.trimEnd('.', ',', ';', ':') }.distinct().take(3).toList()
