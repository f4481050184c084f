package com.calteto.arka.launcher.miniapps.mcp

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * One-slot handoff carrying the OAuth callback into the waiting flow.
 *
 * [pending] holds the authorization in flight; [OAuthRedirectActivity] delivers the callback
 * into [reply], and the flow clears it with [consume] once it has picked it up.
 */
internal object OAuthBus {
    /** The in-flight authorization, or null. */
    @Volatile
    var pending: OAuthPending? = null

    /**
     * A StateFlow keeps the latest reply, so a flow that starts collecting after delivery still
     * sees it. A second delivery before consume overwrites the first.
     */
    private val _reply = MutableStateFlow<OAuthReply?>(null)

    /** The callback once delivered, or null. */
    val reply: StateFlow<OAuthReply?> = _reply

    /** Hand the callback over to the waiting flow. Called by [OAuthRedirectActivity]. */
    fun deliver(r: OAuthReply) {
        _reply.value = r
    }

    /** Clear the slot once the flow has consumed the reply, so the next authorization starts clean. */
    fun consume() {
        _reply.value = null
    }
}
