/*
 * Runs an OAuth authorization-code login with PKCE against a server. discover finds the
 * authorization server's endpoints, register signs up a public client, and begin combines both
 * with a fresh verifier and state to return a pending record plus the browser URL. finish later
 * trades the returned code for a session, using that same pending record, and refresh renews an
 * existing session. Every network call goes through one blocking HTTP helper that turns non-2xx
 * replies and unknown hosts into OAuthException. The object keeps no state of its own, so the
 * caller must carry the OAuthPending from begin to finish.
 */
package com.calteto.arka.launcher.miniapps.mcp

import java.net.HttpURLConnection
import java.net.URL
import java.net.UnknownHostException
import org.json.JSONArray
import org.json.JSONObject

/** Authorization-code + PKCE dance with an MCP server. */
internal object McpOAuth {
    /** Redirect URI registered with the server and used for the authorization and token requests. */
    const val REDIRECT = "com.calteto.arka.launcher://oauth/callback"

    fun discover(serverUrl: String, wwwAuthenticate: String?): OAuthEndpoints {
        // Where the server says its authorization servers live: the challenge's resource_metadata,
        // else the resource metadata URLs derived from the server URL.
        val resourceDocs =
            listOfNotNull(OAuthWire.param(wwwAuthenticate.orEmpty(), "resource_metadata")) +
                OAuthWire.resourceMetadataUrls(serverUrl)
        // Candidates are fetched in order, and the first body that parses as JSON wins. Fetch and
        // parse failures are swallowed, so resource can be null.
        val resource = resourceDocs.firstNotNullOfOrNull { runCatching { JSONObject(get(it)) }.getOrNull() }
        // Only the first listed authorization server is used. A missing array or a blank first
        // entry falls back to OAuthWire.origin of the server URL.
        val authBase = resource?.optJSONArray("authorization_servers")
            ?.let { it.optString(0).ifBlank { null } }
            ?: OAuthWire.origin(serverUrl)
        // A metadata document counts only if it has authorization_endpoint. If no candidate
        // qualifies, the login cannot continue.
        val server = OAuthWire.authServerMetadataUrls(authBase)
            .firstNotNullOfOrNull { url ->
                runCatching { JSONObject(get(url)) }.getOrNull()?.takeIf { it.has("authorization_endpoint") }
            }
            ?: throw OAuthException("Server ini minta login, tapi tidak memberi alamat login standar (OAuth). Gunakan token jika tersedia.")
        // Scope order is the challenge's scope parameter, then the resource's scopes_supported,
        // then the server's, then an empty string. For example, ["read","write"] is joined to
        // "read write".
        val scopes = resource?.optJSONArray("scopes_supported") ?: server.optJSONArray("scopes_supported")
        // resource falls back to serverUrl when it is missing or blank.
        return OAuthEndpoints(
            issuer = authBase,
            authorize = server.getString("authorization_endpoint"),
            token = server.getString("token_endpoint"),
            register = server.optString("registration_endpoint"),
            scope = OAuthWire.param(wwwAuthenticate.orEmpty(), "scope")
                ?: scopes?.let { a -> (0 until a.length()).joinToString(" ") { a.optString(it) } }
                ?: "",
            resource = resource?.optString("resource")?.ifBlank { null } ?: serverUrl,
        )
    }

    /** Dynamic client registration as a public client; returns the client id and any client secret. */
    fun register(e: OAuthEndpoints): Pair<String, String> {
        // optString yields an empty string when registration_endpoint is absent, so blank means
        // dynamic registration is unavailable.
        if (e.register.isBlank()) {
            throw OAuthException("Server ini tidak mendukung pendaftaran aplikasi otomatis, jadi ARKA belum bisa login ke sana. Gunakan token jika tersedia.")
        }
        // The auth method "none" registers a public client, and scope is sent only when it is
        // non-blank.
        val body = JSONObject()
            .put("client_name", "ARKA Home")
            .put("redirect_uris", JSONArray().put(REDIRECT))
            .put("grant_types", JSONArray().put("authorization_code").put("refresh_token"))
            .put("response_types", JSONArray().put("code"))
            .put("token_endpoint_auth_method", "none")
            .apply { if (e.scope.isNotBlank()) put("scope", e.scope) }
        val out = JSONObject(post(e.register, body.toString(), "application/json"))
        val id = out.optString("client_id")
        // client_id is required. An absent secret becomes an empty string, which finish and
        // refresh treat as no secret.
        if (id.isBlank()) throw OAuthException("Pendaftaran aplikasi ke server gagal.")
        return id to out.optString("client_secret")
    }

    /** Kick off the first leg: discover, register, and build the browser URL. */
    fun begin(
        serverName: String,
        serverUrl: String,
        catalogId: String,
        wwwAuthenticate: String?,
        serverId: String = "",
    ): Pair<OAuthPending, String> {
        val endpoints = discover(serverUrl, wwwAuthenticate)
        val (clientId, clientSecret) = register(endpoints)
        val verifier = OAuthWire.verifier()
        // state comes from a second, independent verifier, cut to 32 characters. Only the
        // challenge goes into the URL, while the verifier stays in the pending record for finish.
        val state = OAuthWire.verifier().take(32)
        val pending = OAuthPending(state, verifier, clientId, clientSecret, endpoints, serverName, serverUrl, catalogId, serverId)
        return pending to OAuthWire.authorizeUrl(endpoints, clientId, OAuthWire.challenge(verifier), state, REDIRECT)
    }

    /** The second leg: trade the browser's code for a session. */
    fun finish(p: OAuthPending, code: String): OAuthSession {
        // redirect_uri must match the one sent when registering. code_verifier must be the
        // verifier whose challenge went to the browser, and client_secret is added only when it is
        // non-blank.
        val form = mapOf(
            "grant_type" to "authorization_code",
            "code" to code,
            "redirect_uri" to REDIRECT,
            "client_id" to p.clientId,
            "code_verifier" to p.verifier,
            "resource" to p.endpoints.resource,
        ) + if (p.clientSecret.isBlank()) emptyMap() else mapOf("client_secret" to p.clientSecret)
        val t = OAuthWire.tokens(post(p.endpoints.token, OAuthWire.form(form), "application/x-www-form-urlencoded"))
        // resource and scope are kept in the session so that refresh can send the same resource.
        return OAuthSession(p.clientId, p.clientSecret, p.endpoints.token, t.access, t.refresh, t.expiresAt, p.endpoints.resource, p.endpoints.scope)
    }

    /** Exchange the refresh token for a fresh access token. */
    fun refresh(s: OAuthSession): OAuthSession {
        // A blank refresh token leaves no way to renew the session, so the user must log in again.
        if (s.refreshToken.isBlank()) throw OAuthException("Sesi login berakhir. Masuk lagi.")
        val form = mapOf(
            "grant_type" to "refresh_token",
            "refresh_token" to s.refreshToken,
            "client_id" to s.clientId,
            "resource" to s.resource,
        ) + if (s.clientSecret.isBlank()) emptyMap() else mapOf("client_secret" to s.clientSecret)
        // Every failure, including HTTP errors with a server description, collapses into the same
        // re-login message.
        val t = try {
            OAuthWire.tokens(post(s.tokenEndpoint, OAuthWire.form(form), "application/x-www-form-urlencoded"))
        } catch (e: Exception) {
            throw OAuthException("Sesi login berakhir. Masuk lagi.")
        }
        // If the server sends no new refresh token, the old one is kept, and all other fields are
        // copied unchanged.
        return s.copy(accessToken = t.access, refreshToken = t.refresh.ifBlank { s.refreshToken }, expiresAt = t.expiresAt)
    }

    /**
     * A null body leaves the connection's default method, GET.
     */
    private fun get(url: String): String = http(url, null, null)
    private fun post(url: String, body: String, type: String): String = http(url, body, type)

    /**
     * The call blocks the calling thread for up to 15 s to connect and 20 s per read, and reads at
     * most 1,000,000 bytes of the response.
     */
    private fun http(url: String, body: String?, type: String?): String {
        val c = URL(url).openConnection() as HttpURLConnection
        return try {
            c.connectTimeout = 15000
            c.readTimeout = 20000
            c.setRequestProperty("Accept", "application/json")
            if (body != null) {
                c.requestMethod = "POST"
                c.doOutput = true
                c.setRequestProperty("Content-Type", type)
                c.outputStream.use { it.write(body.toByteArray()) }
            }
            val code = c.responseCode
            // errorStream may be null, which gives empty text.
            val text = ((if (code in 200..299) c.inputStream else c.errorStream)?.use { it.readNBytes(1_000_000) })
                ?.toString(Charsets.UTF_8).orEmpty()
            if (code !in 200..299) {
                // The message prefers error_description, then error. A non-JSON body yields just
                // the status code.
                val why = runCatching { JSONObject(text).let { it.optString("error_description").ifBlank { it.optString("error") } } }.getOrNull().orEmpty()
                throw OAuthException("Login gagal (HTTP $code)" + if (why.isNotBlank()) ": $why" else ".")
            }
            text
        } catch (e: UnknownHostException) {
            // Only unknown hosts map to the no-internet message, and other I/O errors propagate
            // unchanged.
            throw OAuthException("Tidak ada internet untuk login.")
        } finally {
            // Runs on success and failure alike, so every connection is released.
            c.disconnect()
        }
    }
}
