/*
 * Snapshot of runtime figures; every field defaults to zero or empty.
 */
package com.calteto.arka

data class ArkaMetrics(
    val ramUsed: Float = 0f,
    val ramTotalGb: Float = 0f,
    val tokensPerSec: Float = 0f,
    val firstVoiceMs: Long = 0,
    val backend: String = "",
)
