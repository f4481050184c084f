/*
 * Connects to an MCP server by URL and either saves it and opens its detail screen, or, when the
 * server demands authorization, starts OAuth and waits. A draft from mcpStore supplies the client,
 * and initialize must succeed before listTools runs. McpToolPick.defaults decides which tools
 * start enabled. An OAuth session passed back in, together with replaceId, lets a finished login
 * resume here and update the saved entry in place.
 */
package com.calteto.arka.launcher.miniapps.skills

import com.calteto.arka.launcher.miniapps.mcp.McpAuthRequired
import com.calteto.arka.launcher.miniapps.mcp.McpException
import com.calteto.arka.launcher.miniapps.mcp.McpOAuth
import com.calteto.arka.launcher.miniapps.mcp.McpToolPick
import com.calteto.arka.launcher.miniapps.mcp.OAuthBus
import com.calteto.arka.launcher.miniapps.mcp.OAuthSession
import kotlinx.coroutines.flow.update

internal suspend fun connectServer(
    viewModel: SkillsViewModel,
    rawUrl: String,
    name: String,
    headers: Map<String, String>,
    catalogId: String,
    oauth: OAuthSession?,
    replaceId: String,
) {
    val url = rawUrl.trim()
    try {
        require(url.startsWith("https://") || url.startsWith("http://")) {
            "Alamat harus diawali https://"
        }
        val draft = viewModel.mcpStore.newServer(name, url, headers, emptyList(), catalogId)
            .copy(oauth = oauth)
        val client = draft.client()
        val serverName = try {
            client.initialize()
        } catch (notYet: McpAuthRequired) {
            // When a session was already supplied and the server still demands auth, no second
            // OAuth round starts; the failure goes to the catch instead.
            if (oauth != null) throw McpException("Server menolak login ini. Coba masuk lagi.")
            // The server wants a login: start OAuth and show its authorize link.
            val (pending, authUrl) = McpOAuth.begin(
                name,
                url,
                catalogId,
                notYet.wwwAuthenticate,
                replaceId,
            )
            // The pending login is kept in OAuthBus so the reply handler can pick it up later.
            OAuthBus.pending = pending
            viewModel._state.update {
                it.copy(
                    mcpBusy = false,
                    oauthUrl = authUrl,
                    oauthWaiting = name.ifBlank { draft.host },
                )
            }
            // Returns without saving anything; the server is stored only after the login completes
            // and this function runs again with a session.
            return
        }
        val tools = client.listTools()
        val picked = McpToolPick.defaults(tools)

        val current = viewModel.mcpStore.load()
        // An empty replaceId, or an id no longer stored, falls through to adding a new server.
        val existing = current.find { it.id == replaceId }
        val saved = if (existing != null) {
            // Reconnecting a saved server keeps its id and the user's tool toggles.
            val merged = picked.map { t ->
                existing.tools.firstOrNull { it.name == t.name }
                    ?.let { t.copy(enabled = it.enabled, alwaysAllow = it.alwaysAllow) } ?: t
            }
            // The id and tool toggles are kept, while oauth is replaced by the new session and
            // needsLogin is cleared.
            existing.copy(tools = merged, oauth = oauth, needsLogin = false)
        } else {
            // The name falls back from the user's name to the server's reported name to the host;
            // for example, a blank name with serverName "Docs" gives "Docs".
            val finalName = name.trim().ifBlank { serverName.ifBlank { draft.host } }
            draft.copy(name = finalName, tools = picked)
        }
        // The store is read again when saving: an existing entry is replaced by matching id, and a
        // new server is appended.
        viewModel.mcpStore.save(
            if (existing != null) viewModel.mcpStore.load().map { if (it.id == existing.id) saved else it }
            else viewModel.mcpStore.load() + saved,
        )
        viewModel.reload()
        viewModel._state.update {
            it.copy(
                screen = SkillsScreen.MCP_DETAIL,
                notice = "Terhubung ke ${saved.name}: ${picked.size} tool." +
                    if (picked.size > McpToolPick.MAX_ACTIVE) " ${saved.tools.count { it.enabled }} yang penting diaktifkan; nyalakan lainnya bila perlu." else "",
                mcpDetailId = saved.id,
                mcpUrl = "",
                mcpName = "",
                mcpHeaderName = "",
                mcpHeaderValue = "",
                mcpBusy = false,
            )
        }
    } catch (e: Exception) {
        // oauthWaiting is also cleared so a failed connection does not leave the login prompt
        // showing.
        viewModel._state.update {
            it.copy(
                error = e.message ?: "Gagal menghubungi server.",
                mcpBusy = false,
                oauthWaiting = null,
            )
        }
    }
}
