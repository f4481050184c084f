package com.calteto.arka.launcher.miniapps.skills

import com.calteto.arka.launcher.miniapps.mcp.McpCatalog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.update

/** Mencari [query] di registry MCP dan menaruh hasilnya di state. */
internal fun searchRegistryTask(
    viewModel: SkillsViewModel,
    query: String,
): suspend CoroutineScope.() -> Unit = {
    try {
        val results = McpCatalog.search(query)
        viewModel._state.update {
            // Hasil hanya dipakai bila kueri di layar masih sama dengan yang dicari.
            if (it.mcpQuery.trim() == query) {
                it.copy(mcpResults = results, mcpSearching = false)
            } else {
                // A result for an outdated query is dropped, and mcpSearching is left as it is.
                it
            }
        }
    } catch (e: Exception) {
        // Errors are not checked against the current query, so a stale search can still show an
        // error and clear loading.
        viewModel._state.update {
            it.copy(error = e.message ?: "Registry tidak bisa dibuka.", mcpSearching = false)
        }
    }
}
