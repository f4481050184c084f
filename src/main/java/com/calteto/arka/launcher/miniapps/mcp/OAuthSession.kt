package com.calteto.arka.launcher.miniapps.mcp

/**
 * An authorized session for one server. [clientSecret], [refreshToken], [resource] and
 * [scope] default to empty and [expiresAt] to 0.
 */
data class OAuthSession(
    val clientId: String,
    val clientSecret: String = "",
    val tokenEndpoint: String,
    val accessToken: String,
    val refreshToken: String = "",
    val expiresAt: Long = 0L,
    val resource: String = "",
    val scope: String = "",
) {
    /** A 0 expiry means none is recorded, so it never counts as expiring. */
    fun expiresSoon(now: Long = System.currentTimeMillis()): Boolean =
        expiresAt in 1..(now + 60_000)
}
