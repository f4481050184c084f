package com.calteto.arka

private const val KEEP_MESSAGES: Int = 6
private const val MAX_CONSECUTIVE_ERRORS: Int = 5
/**
 * 600_000 ms is 10 minutes.
 */
private const val PENDING_TTL_MS: Long = 600_000L
private const val REPLAY_MESSAGES: Int = 12
/**
 * 0.7 means seventy percent.
 */
private const val SUMMARY_TRIGGER: Float = 0.7f
private const val TAG: String = "ArkaViewModel"
private const val TOOL_DEFINITION_TOKENS: Int = 1400
/**
 * 10_000 ms is 10 seconds.
 */
private const val WAKE_FOLLOWUP_MS: Long = 10_000L
private const val WIDGET_TOOL_TOKENS: Int = 800
