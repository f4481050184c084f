/*
 * Three tabs, each with an Indonesian display label.
 */
package com.calteto.arka.launcher.miniapps.scribe

enum class Tab(val label: String) { SUMMARY("Ringkasan"), ACTIONS("Tindakan"), TRANSCRIPT("Transkrip") }
