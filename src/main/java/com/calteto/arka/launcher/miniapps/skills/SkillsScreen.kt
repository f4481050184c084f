/*
 * Names the Skills mini-app screens: skill pages first, then MCP pages.
 */
package com.calteto.arka.launcher.miniapps.skills

/** Layar mini-apps Skills. */
enum class SkillsScreen {
    CHAT, LIBRARY, DETAIL, ADD, SKILL_BROWSE,
    MCP_LIST, MCP_ADD, MCP_DETAIL, MCP_BROWSE, MCP_INSTALL,
}
