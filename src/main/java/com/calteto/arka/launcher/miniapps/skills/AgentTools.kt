package com.calteto.arka.launcher.miniapps.skills

/** Batas karakter hasil tool MCP yang dikembalikan ke model. */
private const val MCP_RESULT_CHARS = 3500
