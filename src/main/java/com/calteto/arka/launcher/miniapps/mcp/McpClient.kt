/*
 * Sends requests to an MCP server over HTTP POST, with bodies built and replies parsed by McpWire.
 * Each public call goes through call, which assigns an increasing request id, and then post, which
 * adds the protocol version, the stored session id and the caller's headers. post also turns HTTP
 * and network failures into McpException or McpAuthRequired. listTools and callTool run initialize
 * first until it has succeeded once, and the id counter, session and flag all belong to one
 * instance.
 */
package com.calteto.arka.launcher.miniapps.mcp

import java.net.HttpURLConnection
import java.net.URL
import java.net.UnknownHostException
import org.json.JSONObject

/**
 * Klien MCP berbasis HTTP (Streamable HTTP). Menjaga session-id dari server lalu
 * mengirim `initialize` sekali sebelum operasi apa pun.
 */
class McpClient(
    private val url: String,
    private val headers: Map<String, String> = emptyMap(),
) {
    /**
     * Each call takes the current value and then increments it, so request ids run 1, 2, 3 within
     * one client.
     */
    private var nextId = 1
    private var session: String? = null
    private var initialized = false

    private fun post(body: String, expectReply: Boolean): String {
        val conn = URL(url).openConnection() as HttpURLConnection
        try {
            conn.apply {
                requestMethod = "POST"
                doOutput = true
                connectTimeout = 15_000
                readTimeout = 60_000
                setRequestProperty("Content-Type", "application/json")
                setRequestProperty("Accept", "application/json, text/event-stream")
                setRequestProperty("MCP-Protocol-Version", McpWire.PROTOCOL)
                session?.let { setRequestProperty("Mcp-Session-Id", it) }
                // These are set after the defaults, so a caller header with the same name replaces
                // the default, and blank names are skipped.
                headers.forEach { (k, v) -> if (k.isNotBlank()) setRequestProperty(k, v) }
            }
            conn.outputStream.use { it.write(body.toByteArray()) }
            val code = conn.responseCode
            // The session id is stored before the status checks, so one sent on an error response
            // is still used by later requests.
            conn.getHeaderField("Mcp-Session-Id")?.let { session = it }
            val auth = conn.getHeaderField("WWW-Authenticate").orEmpty()
            // Login OAuth dipakai kalau server kasih URL metadata-nya, atau kalau
            // belum ada header Authorization yang diisi.
            val oauthCapable = auth.contains("resource_metadata") ||
                headers.keys.none { it.equals("Authorization", ignoreCase = true) }
            // For example, a 401 with a Bearer challenge and no Authorization header throws
            // McpAuthRequired. With a token set and no resource_metadata, the same 401 falls
            // through to the credential message below.
            if (code == 401 && auth.contains("Bearer", ignoreCase = true) && oauthCapable)
                throw McpAuthRequired(auth)
            if (code == 401 || code == 403)
                throw McpException(
                    if (headers.isEmpty())
                        "Server butuh kredensial (HTTP $code). Isi token/API key-nya; server yang hanya bisa login lewat OAuth belum didukung."
                    else "Server menolak akses (HTTP $code). Periksa token/API key."
                )
            if (code !in 200..299) throw McpException("Server MCP membalas HTTP $code.")
            // At most 4,000,000 bytes of the reply are read, and notifications return an empty
            // string without reading.
            return if (expectReply) conn.inputStream.use { it.readNBytes(4_000_000).decodeToString() } else ""
        } catch (e: McpException) {
            throw e
        } catch (e: McpAuthRequired) {
            // Di-rethrow apa adanya supaya tidak ikut terbungkus oleh catch(Exception) di bawah.
            throw e
        } catch (e: UnknownHostException) {
            throw McpException("Tidak bisa menghubungi server (tidak ada internet atau alamat salah).")
        } catch (e: Exception) {
            throw McpException("Gagal menghubungi server MCP: ${e.message}")
        } finally {
            conn.disconnect()
        }
    }

    private fun call(method: String, params: JSONObject = JSONObject()): JSONObject {
        val id = nextId++
        return McpWire.result(post(McpWire.request(id, method, params), expectReply = true), id)
    }

    fun initialize(): String {
        val result = call("initialize", McpWire.initializeParams())
        // Notifikasi 'initialized' — best-effort, error diabaikan.
        runCatching { post(McpWire.notification("notifications/initialized"), expectReply = false) }
        // This is set only after the initialize request succeeds, so a thrown error leaves it
        // false and the next call retries.
        initialized = true
        return result.optJSONObject("serverInfo")?.optString("name").orEmpty()
    }

    fun listTools(): List<McpTool> {
        if (!initialized) initialize()
        return McpWire.tools(call("tools/list"))
    }

    fun callTool(name: String, arguments: JSONObject): String {
        if (!initialized) initialize()
        val (text, isError) = McpWire.callText(
            call("tools/call", JSONObject().put("name", name).put("arguments", arguments))
        )
        // A tool-reported error becomes an exception, with a default message when its text is
        // blank.
        if (isError) throw McpException(text.ifBlank { "Tool $name gagal." })
        return text
    }
}
