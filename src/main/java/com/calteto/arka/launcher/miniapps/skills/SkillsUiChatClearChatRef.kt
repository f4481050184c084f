/*
 * Wraps SkillsViewModel.clearChat as a plain () -> Unit callback.
 */
package com.calteto.arka.launcher.miniapps.skills

/** Rujukan ke [SkillsViewModel.clearChat]. */
internal class SkillsUiChatClearChatRef(private val vm: SkillsViewModel) : () -> Unit {
    override fun invoke() {
        vm.clearChat()
    }
}
