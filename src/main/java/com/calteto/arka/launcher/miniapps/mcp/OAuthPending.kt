package com.calteto.arka.launcher.miniapps.mcp

/**
 * An authorization in flight: the expected [state], the PKCE verifier, the client
 * credentials, the endpoints and the server being authorized. `serverId` defaults to empty.
 */
internal data class OAuthPending(
    val state: String,
    val verifier: String,
    val clientId: String,
    val clientSecret: String,
    val endpoints: OAuthEndpoints,
    val serverName: String,
    val serverUrl: String,
    val catalogId: String,
    val serverId: String = "",
)
