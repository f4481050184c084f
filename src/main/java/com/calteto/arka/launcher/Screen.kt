/*
 * Defines a fixed set of four screen values.
 */
package com.calteto.arka.launcher

enum class Screen { HOME, SEARCH, LIBRARY, DIGEST }
