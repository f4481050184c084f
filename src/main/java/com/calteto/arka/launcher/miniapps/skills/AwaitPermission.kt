package com.calteto.arka.launcher.miniapps.skills

import com.calteto.arka.launcher.miniapps.mcp.McpPermission
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.withTimeoutOrNull

/** Waits up to two minutes for the user's answer; null when it times out. */
internal suspend fun awaitPermission(
    reply: CompletableDeferred<McpPermission>,
): McpPermission? =
    withTimeoutOrNull(120_000) { reply.await() }
