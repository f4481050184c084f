/*
 * The four screens the Scribe mini-app moves between.
 */
package com.calteto.arka.launcher.miniapps.scribe

enum class ScribeScreen { HOME, RECORDING, WORK, RESULT }
