/*
 * Either fetches a skill through repo.addFromUrl or builds a SkillDoc whose body is the trimmed
 * title as a Markdown heading followed by an Instructions section. Both outcomes write to the
 * shared view model state, and both reset adding to false.
 */
package com.calteto.arka.launcher.miniapps.skills

import kotlinx.coroutines.flow.update

/**
 * Adds a skill either from a URL or from the form fields, then clears the
 * form and returns to the library.
 */
internal suspend fun addSkill(
    viewModel: SkillsViewModel,
    s: SkillsState,
) {
    try {
        // In URL mode the skill name shown in the notice is whatever addFromUrl returns; in form
        // mode it is the name derived from the title.
        val name = if (s.addMode == AddMode.URL) {
            viewModel.repo.addFromUrl(s.url)
        } else {
            val doc = SkillDoc(
                SkillText.toName(s.newTitle),
                s.newDescription.trim(),
                "# ${s.newTitle.trim()}\n\n## Instructions\n\n${s.newInstructions.trim()}",
            )
            // A blank description or blank instructions throws IllegalArgumentException before
            // create runs, so nothing is stored and the catch shows this message.
            require(doc.description.isNotBlank() && s.newInstructions.isNotBlank()) {
                "Isi nama, deskripsi, dan instruksi."
            }
            viewModel.repo.create(doc)
            doc.name
        }
        // Reloading before the state update lets the library screen show the new skill.
        viewModel.reload()
        viewModel._state.update {
            it.copy(
                screen = SkillsScreen.LIBRARY,
                url = "",
                newTitle = "",
                newDescription = "",
                newInstructions = "",
                adding = false,
                notice = "Skill $name ditambahkan dan aktif.",
            )
        }
    } catch (e: Exception) {
        // Unlike success, failure keeps the form fields, so the user can correct them and retry.
        viewModel._state.update {
            it.copy(adding = false, error = e.message ?: "Gagal menambah skill.")
        }
    }
}
