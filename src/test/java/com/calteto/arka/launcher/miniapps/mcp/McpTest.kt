/*
 * Tests the MCP client pieces. McpClient is run against Loopback; McpWire and OAuthWire parsing
 * and URL building are called as pure functions; SecretBox sealing is tested with DeviceKeyStore;
 * McpToolPick supplies default tool selections. Loopback.install and DeviceKeyStore.install are
 * each called before the objects that rely on them are created. Errors are expected as
 * McpException or OAuthException messages in the form "message (code)".
 */
package com.calteto.arka.launcher.miniapps.mcp

import keystore.DeviceKeyStore
import loopback.Loopback
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class McpTest {
    @Test
    fun clientReadsJsonAndSseRepliesWithinOneSession() {
        // Installed before any McpClient exists, so every request in this test goes to Loopback.
        Loopback.install()
        val client = McpClient("https://mcp.example.com/mcp")
        assertEquals(listOf("add", "word_stats"), client.listTools().map { it.name })
        assertEquals("42", client.callTool("add", JSONObject("""{"a": 40, "b": 2}""")))
        assertEquals("Unknown tool: nope (-32602)", assertThrows(McpException::class.java) { client.callTool("nope", JSONObject()) }.message)
        // A client given a stale bearer token on the secure path fails initialize with
        // McpAuthRequired. The WWW-Authenticate text it carries must name resource_metadata.
        val login = assertThrows(McpAuthRequired::class.java) {
            McpClient("https://mcp.example.com/secure/mcp", mapOf("Authorization" to "Bearer usang")).initialize()
        }
        assertTrue(login.wwwAuthenticate.contains("resource_metadata="))
    }

    @Test
    fun wireReadsItsOwnReplyAndTheToolSchemas() {
        // Two events arrive in one stream, and the second one's JSON is split over two data lines.
        // result must join those lines and pick out id 2.
        val sse = "event: message\ndata: {\"jsonrpc\":\"2.0\",\"id\":1,\"result\":{}}\n\n" +
            "event: message\ndata: {\"jsonrpc\":\"2.0\",\"id\":2,\n" + "data: \"result\":{\"ok\":true}}\n\n"
        assertTrue(McpWire.result(sse, 2).getBoolean("ok"))
        // An error object wins even when a result sits beside it.
        assertEquals("Method not found (-32601)", assertThrows(McpException::class.java) {
            McpWire.result("""{"id":3,"error":{"code":-32601,"message":"Method not found"},"result":{}}""", 3)
        }.message)
        // A reply whose id differs from the one asked for is an error rather than a result.
        assertThrows(McpException::class.java) { McpWire.result("""{"id":4,"result":{}}""", 5) }

        val tool = McpWire.tools(JSONObject("""{"tools":[{"name":"cari","description":" Cari.\nRinci ","inputSchema":
            {"properties":{"z":{"type":"number"},"a":{},"q":{"type":"string"}},"required":["q","hilang"]}}]}""")).single()
        // Required parameters come first (q), then the rest by name (a, z). "hilang" is required
        // but has no property, so it is dropped.
        assertEquals(listOf("q", "a", "z"), tool.params.map { it.name })
        // The description is trimmed to its first line, a parameter without a type reads as
        // string, and required ones are marked wajib.
        assertEquals("- cari (server S): Cari. Parameter: q (string, wajib), a (string), z (number).", McpWire.describe(tool, "S"))
        // Text parts are joined by newlines, an image becomes "[gambar]", and isError is returned
        // as the second value.
        assertEquals("satu\n[gambar]" to true, McpWire.callText(JSONObject(
            """{"content":[{"type":"text","text":"satu"},{"type":"image"}],"isError":true}""")))
        // With no content parts, the structuredContent JSON is used as the text.
        assertEquals("""{"n":1}""" to false, McpWire.callText(JSONObject("""{"content":[],"structuredContent":{"n":1}}""")))
        val pick = listOf(1 to tool.copy(name = "search"), 2 to tool.copy(name = "search_code"))
        // A dotted name resolves by the part after the dot, so github.search_code picks entry 2. A
        // plain "search" picks the exact match, 1, and not search_code.
        assertEquals(2, McpWire.resolve("github.search_code", pick)?.first)
        assertEquals(1, McpWire.resolve("search", pick)?.first)
    }

    @Test
    fun oauthWireBuildsTheLoginPieces() {
        // Parameter values are read from the header both when quoted and when bare; a missing one
        // gives null.
        assertEquals("https://a.example/meta", OAuthWire.param("""Bearer realm="x", resource_metadata="https://a.example/meta"""", "resource_metadata"))
        assertEquals("read", OAuthWire.param("Bearer error=invalid_token, scope=read", "scope"))
        assertNull(OAuthWire.param("Bearer realm=\"x\"", "scope"))
        // The trailing slash is dropped and the port kept. The well-known URL with the resource
        // path inserted comes before the bare one.
        assertEquals(
            listOf("https://a.example:8443/.well-known/oauth-protected-resource/v1/mcp", "https://a.example:8443/.well-known/oauth-protected-resource"),
            OAuthWire.resourceMetadataUrls("https://a.example:8443/v1/mcp/"),
        )
        assertEquals(
            listOf("https://a.example/.well-known/oauth-authorization-server", "https://a.example/.well-known/openid-configuration"),
            OAuthWire.authServerMetadataUrls("https://a.example"),
        )
        // RFC 7636, appendix B.
        assertEquals("E9Melhoa2OwvFrEMTJguCHaoeK1t8URWbuGJSstw-cM", OAuthWire.challenge("dBjftJeZ4CVP-mB92K27uhbUJU1p1r_wW1gFWFOEjXk"))
        // 43 characters of the base64url alphabet.
        assertTrue(OAuthWire.verifier().matches(Regex("[A-Za-z0-9_-]{43}")))
        val e = OAuthEndpoints("https://a.example", "https://a.example/auth?tenant=1", "t", "r", "read write", "https://a.example/mcp")
        // Parameters are appended to the existing query with &. Spaces become "+" and ":" and "/"
        // are percent-encoded, and resource and scope come last.
        assertEquals(
            "https://a.example/auth?tenant=1&response_type=code&client_id=c+1&redirect_uri=app%3A%2F%2Fcb&code_challenge=ch" +
                "&code_challenge_method=S256&state=s&resource=https%3A%2F%2Fa.example%2Fmcp&scope=read+write",
            OAuthWire.authorizeUrl(e, "c 1", "ch", "s", "app://cb"),
        )
        val t = OAuthWire.tokens("""{"access_token":"A","refresh_token":"R","expires_in":3600}""")
        assertEquals("A" to "R", t.access to t.refresh)
        // expiresAt is now plus expires_in × 1000, so 3600 gives about 3,600,000 ms. The range
        // allows up to 10 s to pass between the call and the check.
        assertTrue(t.expiresAt - System.currentTimeMillis() in 3_590_000..3_600_000)
        // Without expires_in, expiresAt is 0.
        assertEquals(0L, OAuthWire.tokens("""{"access_token":"A"}""").expiresAt)
        // A JSON body holding an error field throws instead of returning tokens.
        assertThrows(OAuthException::class.java) { OAuthWire.tokens("""{"error":"invalid_grant"}""") }
    }

    @Test
    fun secretBoxOpensOnlyWhatItSealed() {
        DeviceKeyStore.install()
        val sealed = SecretBox.seal("Bearer rahasia")
        assertEquals("Bearer rahasia", SecretBox.open(sealed))
        // Sealing the same text twice gives different output, and neither contains the plaintext.
        assertNotEquals(sealed, SecretBox.seal("Bearer rahasia"))
        assertTrue(!sealed.contains("rahasia"))
        // Replacing the last four characters with different ones must make open return null rather
        // than throw; text that was never sealed also gives null.
        val tampered = sealed.substring(0, sealed.length - 4) + if (sealed.endsWith("AAAA")) "BBBB" else "AAAA"
        assertNull(SecretBox.open(tampered))
        assertNull(SecretBox.open("bukan sandi"))
    }

    @Test
    fun toolPickKeepsSmallServersWholeAndReadToolsOfLargeOnes() {
        fun tools(vararg names: String) = names.map { McpTool(it, "", emptyList()) }
        val small = tools("delete_all", "send_mail")
        // A small server keeps all its tools, even ones named delete_all and send_mail.
        assertEquals(small, McpToolPick.defaults(small))
        val large = tools("create_issue", "search_issues", "list_repos", "get_file", "update_file", "delete_file",
            "fetch_page", "read_doc", "stats", "query_db", "send_message")
        // Among 11 tools, only the read-style names (search, list, get, fetch, read, query) are
        // expected on. Create, update, delete, send and stats stay off.
        val on = McpToolPick.defaults(large).filter { it.enabled }.map { it.name }
        assertEquals(listOf("search_issues", "list_repos", "get_file", "fetch_page", "read_doc", "query_db"), on)
    }
}
