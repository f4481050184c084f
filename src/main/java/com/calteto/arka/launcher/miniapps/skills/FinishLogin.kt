/*
 * Completes an OAuth login by exchanging the reply's code through McpOAuth.finish. The resulting
 * session goes to viewModel.connect with the pending server's name, URL, catalog id and id, so an
 * existing saved entry with that id is updated.
 */
package com.calteto.arka.launcher.miniapps.skills

import com.calteto.arka.launcher.miniapps.mcp.McpOAuth
import com.calteto.arka.launcher.miniapps.mcp.OAuthPending
import com.calteto.arka.launcher.miniapps.mcp.OAuthReply
import kotlinx.coroutines.flow.update

internal suspend fun finishLoginSession(
    viewModel: SkillsViewModel,
    pending: OAuthPending,
    reply: OAuthReply,
) {
    try {
        val session = McpOAuth.finish(pending, reply.code)
        // oauthWaiting is cleared only after the code exchange succeeds. On failure, the catch clears
        // it along with mcpBusy.
        viewModel._state.update { it.copy(oauthWaiting = null) }
        // No custom headers are passed on this path; only the new session is handed on.
        viewModel.connect(
            pending.serverName,
            pending.serverUrl,
            emptyMap(),
            pending.catalogId,
            session,
            pending.serverId,
        )
    } catch (e: Exception) {
        // A failed code exchange never reaches connect and ends here with busy and waiting flags
        // reset.
        viewModel._state.update {
            it.copy(
                error = e.message ?: "Login gagal.",
                mcpBusy = false,
                oauthWaiting = null,
            )
        }
    }
}
