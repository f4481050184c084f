/*
 * Holds a claim with a strength label and two integer lists.
 */
package com.calteto.arka.launcher.miniapps.research

data class Finding(val claim: String, val strength: String, val support: List<Int>, val against: List<Int>)
