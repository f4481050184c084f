/*
 * Holds a url, title and domain, plus a snippet defaulting to empty.
 */
package com.calteto.arka.launcher.miniapps.research

data class Hit(val url: String, val title: String, val domain: String, val snippet: String = "")
