/*
 * Pairs a chip label with reply text; ok defaults to true.
 */
package com.calteto.arka

data class DirectResult(val chip: String, val reply: String, val ok: Boolean = true)
