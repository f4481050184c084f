/*
 * Adapts the view model's prompt update into a plain (String) -> Unit callback object.
 */
package com.calteto.arka.launcher.miniapps.studio

/** Reference to [StudioViewModel.setPrompt]. */
internal class PromptSetter(private val viewModel: StudioViewModel) : (String) -> Unit {
    override fun invoke(text: String) {
        viewModel.setPrompt(text)
    }
}
