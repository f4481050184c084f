package com.calteto.arka.launcher.miniapps.skills

import com.calteto.arka.launcher.miniapps.mcp.McpOAuth
import com.calteto.arka.launcher.miniapps.mcp.McpServer
import com.calteto.arka.launcher.miniapps.mcp.OAuthBus
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.update

/** Memulai ulang login OAuth untuk [server] dan menaruh URL otorisasinya di state. */
internal fun reloginTask(
    viewModel: SkillsViewModel,
    server: McpServer,
): suspend CoroutineScope.() -> Unit = {
    try {
        // The fourth argument is passed as null and the last one is server.id.
        val (pending, authUrl) = McpOAuth.begin(server.name, server.url, server.catalogId, null, server.id)
        // This is set before the URL goes into state, so anything reacting to oauthUrl already
        // finds the pending login.
        OAuthBus.pending = pending
        viewModel._state.update {
            it.copy(mcpBusy = false, oauthUrl = authUrl, oauthWaiting = server.name)
        }
    } catch (e: Exception) {
        // On failure mcpBusy is cleared and oauthUrl is left unchanged.
        viewModel._state.update {
            it.copy(error = e.message ?: "Gagal memulai login.", mcpBusy = false)
        }
    }
}
