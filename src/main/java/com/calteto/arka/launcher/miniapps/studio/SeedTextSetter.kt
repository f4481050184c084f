/*
 * Adapts the view model's seed-text update into a (String) -> Unit, forwarding each text
 * unchanged.
 */
package com.calteto.arka.launcher.miniapps.studio

/** Reference to [StudioViewModel.setSeedText]. */
internal class SeedTextSetter(private val viewModel: StudioViewModel) : (String) -> Unit {
    override fun invoke(text: String) {
        viewModel.setSeedText(text)
    }
}
