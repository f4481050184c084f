/*
 * Holds parsed summary points and term–definition pairs.
 */
package com.calteto.arka.launcher.miniapps.reader

data class Summary(val points: List<String>, val terms: List<Pair<String, String>>)
