/*
 * Four sender roles an ArkaMessage can be tagged with.
 */
package com.calteto.arka

enum class ArkaRole { USER, ARKA, TOOL, SYSTEM }
