/*
 * The lab's three states: loading, no model, and ready.
 */
package com.calteto.arka.launcher.miniapps.promptlab

enum class LabPhase { LOADING, NO_MODEL, READY }
