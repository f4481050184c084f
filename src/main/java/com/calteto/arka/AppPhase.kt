/*
 * Names four app phases: BOOT, SETUP, LOADING and READY.
 */
package com.calteto.arka

enum class AppPhase { BOOT, SETUP, LOADING, READY }
