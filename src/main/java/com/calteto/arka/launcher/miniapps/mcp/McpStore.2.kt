package com.calteto.arka.launcher.miniapps.mcp

import org.json.JSONObject

/**
 * Keys must match the ones oauthFrom reads; a renamed key here makes stored sessions fail to load
 * or lose fields.
 */
fun oauthJson(s: OAuthSession) = JSONObject().put("clientId", s.clientId)
    .put("clientSecret", s.clientSecret).put("tokenEndpoint", s.tokenEndpoint)
    .put("accessToken", s.accessToken).put("refreshToken", s.refreshToken)
    .put("expiresAt", s.expiresAt).put("resource", s.resource).put("scope", s.scope)

/**
 * A missing clientId, tokenEndpoint or accessToken throws JSONException. The other fields fall
 * back to an empty string, or to 0 for expiresAt.
 */
fun oauthFrom(o: JSONObject) = OAuthSession(
    clientId = o.getString("clientId"), clientSecret = o.optString("clientSecret"),
    tokenEndpoint = o.getString("tokenEndpoint"), accessToken = o.getString("accessToken"),
    refreshToken = o.optString("refreshToken"), expiresAt = o.optLong("expiresAt"),
    resource = o.optString("resource"), scope = o.optString("scope"),
)
