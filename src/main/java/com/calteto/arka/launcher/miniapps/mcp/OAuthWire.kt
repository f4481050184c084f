package com.calteto.arka.launcher.miniapps.mcp

import android.net.Uri
import android.util.Base64
import java.net.URLEncoder
import java.security.MessageDigest
import java.security.SecureRandom
import org.json.JSONObject

/**
 * The wire side of the OAuth login: challenge parameters, metadata addresses (RFC 9728, RFC 8414),
 * PKCE (S256), the authorize URL, the token reply and form bodies. No I/O.
 */
internal object OAuthWire {
    /** Tokens from a token endpoint reply; [expiresAt] is 0 when the reply names no lifetime. */
    data class Tokens(val access: String, val refresh: String, val expiresAt: Long)

    /** The value of [name] in a `WWW-Authenticate` challenge (quoted or bare), or null. */
    fun param(header: String, name: String): String? =
        Regex("""(?:^|[\s,])${Regex.escape(name)}\s*=\s*(?:"([^"]*)"|([^\s,]+))""", RegexOption.IGNORE_CASE)
            .find(header)?.let { it.groupValues[1].ifEmpty { it.groupValues[2] } }?.ifBlank { null }

    /** Protected-resource metadata addresses: with the server's path first, then at the origin. */
    fun resourceMetadataUrls(serverUrl: String): List<String> =
        wellKnown(serverUrl, "oauth-protected-resource")

    /** `scheme://host[:port]` of [url]. */
    fun origin(url: String): String = Uri.parse(url).let { u ->
        "${u.scheme}://${u.host}" + if (u.port > 0) ":${u.port}" else ""
    }

    /** Authorization-server metadata addresses of [base]: OAuth first, then OpenID Connect. */
    fun authServerMetadataUrls(base: String): List<String> =
        (wellKnown(base, "oauth-authorization-server") + wellKnown(base, "openid-configuration") +
            "${base.trimEnd('/')}/.well-known/openid-configuration").distinct()

    private fun wellKnown(url: String, doc: String): List<String> {
        val path = Uri.parse(url).path.orEmpty().trimEnd('/')
        val root = "${origin(url)}/.well-known/$doc"
        return listOf(root + path, root).distinct()
    }

    /** A PKCE code verifier: 32 random bytes, base64url. */
    fun verifier(): String = b64(ByteArray(32).also { SecureRandom().nextBytes(it) })

    /** The S256 code challenge of [verifier]. */
    fun challenge(verifier: String): String =
        b64(MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray(Charsets.US_ASCII)))

    private fun b64(bytes: ByteArray) = Base64.encodeToString(bytes, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)

    /** The browser address of the authorization request. */
    fun authorizeUrl(e: OAuthEndpoints, clientId: String, challenge: String, state: String, redirect: String): String {
        val query = form(
            mapOf(
                "response_type" to "code", "client_id" to clientId, "redirect_uri" to redirect,
                "code_challenge" to challenge, "code_challenge_method" to "S256", "state" to state,
                "resource" to e.resource,
            ) + if (e.scope.isNotBlank()) mapOf("scope" to e.scope) else emptyMap(),
        )
        return e.authorize + (if ('?' in e.authorize) "&" else "?") + query
    }

    /** Reads a token endpoint reply; one without `access_token` fails. */
    fun tokens(body: String): Tokens {
        val o = runCatching { JSONObject(body) }.getOrNull() ?: JSONObject()
        val access = o.optString("access_token").ifBlank { throw OAuthException("Server tidak memberi token login.") }
        val life = o.optLong("expires_in")
        return Tokens(access, o.optString("refresh_token"), if (life > 0) System.currentTimeMillis() + life * 1000 else 0L)
    }

    /** `application/x-www-form-urlencoded` body of [fields]. */
    fun form(fields: Map<String, String>): String =
        fields.entries.joinToString("&") { (k, v) -> URLEncoder.encode(k, "UTF-8") + "=" + URLEncoder.encode(v, "UTF-8") }
}
