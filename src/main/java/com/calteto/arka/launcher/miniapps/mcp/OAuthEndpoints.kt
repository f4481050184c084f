package com.calteto.arka.launcher.miniapps.mcp

/**
 * The authorization, token and registration endpoints of one server, together with the
 * scope and the [resource] the token is requested for.
 */
internal data class OAuthEndpoints(
    val issuer: String,
    val authorize: String,
    val token: String,
    val register: String,
    val scope: String,
    val resource: String,
)
