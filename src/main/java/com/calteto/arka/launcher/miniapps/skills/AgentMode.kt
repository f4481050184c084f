package com.calteto.arka.launcher.miniapps.skills

/** Mode agen: skill atau tool dari endpoint MCP (remote). */
enum class AgentMode { SKILLS, MCP }
