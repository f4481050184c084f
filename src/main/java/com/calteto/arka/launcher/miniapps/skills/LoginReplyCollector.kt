package com.calteto.arka.launcher.miniapps.skills

import com.calteto.arka.launcher.miniapps.mcp.OAuthReply
import kotlinx.coroutines.flow.FlowCollector

/**
 * Hands each OAuth reply from the login callback to [SkillsViewModel.finishLogin];
 * a null value means no reply has arrived and is skipped.
 */
internal class LoginReplyCollector(
    private val viewModel: SkillsViewModel,
) : FlowCollector<OAuthReply?> {
    override suspend fun emit(value: OAuthReply?) {
        // Null carries no reply, so emitting it neither finishes nor fails a pending login.
        val reply = value ?: return
        viewModel.finishLogin(reply)
    }
}
