/*
 * No-argument callback that forwards each call to the view model's clear.
 */
package com.calteto.arka.launcher.miniapps.translator

internal class TranslatorClearAction(
    private val viewModel: TranslatorViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.clear()
    }
}
