/*
 * No-argument callback that forwards each call to the view model's auto-speak toggle.
 */
package com.calteto.arka.launcher.miniapps.translator

internal class TranslatorToggleAutoSpeakAction(
    private val viewModel: TranslatorViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.toggleAutoSpeak()
    }
}
