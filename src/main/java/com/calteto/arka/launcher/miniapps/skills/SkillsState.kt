/*
 * Keeps the whole state of a skills chat screen in one immutable value: model loading, the chat
 * and its streamed partial reply, the add-skill form, MCP server settings, permission prompts and
 * catalog installs. Every field has a default, so a new state needs no arguments, and updates go
 * through copy. The derived properties are recomputed from the stored lists on each read, so they
 * always match those lists.
 */
package com.calteto.arka.launcher.miniapps.skills

import com.calteto.arka.launcher.miniapps.ModelPhase
import com.calteto.arka.launcher.miniapps.mcp.CatalogServer
import com.calteto.arka.launcher.miniapps.mcp.McpCallRequest
import com.calteto.arka.launcher.miniapps.mcp.McpServer

/**
 * Null in the nullable fields, such as detail, permission, installTarget and oauthUrl, means
 * nothing of that kind is open or pending.
 */
data class SkillsState(
    val mode: AgentMode = AgentMode.SKILLS,
    val phase: ModelPhase = ModelPhase.LOADING,
    val modelLabel: String = "",
    val screen: SkillsScreen = SkillsScreen.CHAT,
    val skills: List<Skill> = emptyList(),
    val chat: List<ChatItem> = emptyList(),
    val input: String = "",
    val running: Boolean = false,
    val partial: String = "",
    val detail: Skill? = null,
    val addMode: AddMode = AddMode.URL,
    val url: String = "",
    val newTitle: String = "",
    val newDescription: String = "",
    val newInstructions: String = "",
    val adding: Boolean = false,
    val notice: String = "",
    val error: String = "",
    val mcp: List<McpServer> = emptyList(),
    val mcpDetailId: String? = null,
    val mcpName: String = "",
    val mcpUrl: String = "",
    val mcpHeaderName: String = "",
    val mcpHeaderValue: String = "",
    val mcpBusy: Boolean = false,
    val permission: McpCallRequest? = null,
    val skillCatalog: List<CatalogSkill> = emptyList(),
    val catalogLoading: Boolean = false,
    val installing: String? = null,
    val mcpQuery: String = "",
    val mcpResults: List<CatalogServer> = emptyList(),
    val mcpSearching: Boolean = false,
    val installTarget: CatalogServer? = null,
    val oauthUrl: String? = null,
    val oauthWaiting: String? = null,
    val installValues: Map<String, String> = emptyMap(),
) {
    /**
     * Looks up the server by id on each read, so it is null when mcpDetailId is null or that
     * server is no longer in mcp.
     */
    val mcpDetail: McpServer? get() = mcp.find { it.id == mcpDetailId }

    // Number of enabled tools across all enabled MCP servers.
    val mcpActive: Int get() =
        mcp.filter { it.enabled }.sumOf { s -> s.tools.count { it.enabled } }

    /**
     * Filtering keeps the order of skills, and the list is empty when no skill is enabled.
     */
    val active: List<Skill> get() = skills.filter { it.enabled }
}
