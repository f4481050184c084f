package com.calteto.arka.launcher.miniapps.mcp

/**
 * The raw callback parameters: [state], the authorization [code], and [error] taken from
 * `error_description` or else `error` (empty when absent).
 */
internal data class OAuthReply(
    val state: String,
    val code: String,
    val error: String,
)
