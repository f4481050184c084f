/*
 * Defines a log tag that is visible only within this file.
 */
package com.calteto.arka.launcher.miniapps.cutout

private const val TAG = "Cutout"
