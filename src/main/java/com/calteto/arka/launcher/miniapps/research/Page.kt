/*
 * Holds a page's url and title together with its full text.
 */
package com.calteto.arka.launcher.miniapps.research

data class Page(val url: String, val title: String, val text: String)
