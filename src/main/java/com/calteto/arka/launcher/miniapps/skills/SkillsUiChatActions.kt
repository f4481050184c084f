/*
 * Forwards each widget action unchanged to a matching SkillsViewModel method, so chat widgets
 * change state only through the ViewModel.
 */
package com.calteto.arka.launcher.miniapps.skills

import com.calteto.arka.launcher.ui.WidgetActions

/** Jembatan aksi widget ke ViewModel. */
class SkillsUiChatActions internal constructor(private val vm: SkillsViewModel) : WidgetActions {
    override fun toggle(id: Long, index: Int) = vm.toggleChecklist(id, index)
    override fun pick(id: Long, option: String) = vm.pickChoice(id, option)
    override fun close(id: Long) = vm.closeWidget(id)
    override fun clearAll() = vm.clearWidgets()
}
