/*
 * Exposes the view model's clear call as a plain () -> Unit value.
 */
package com.calteto.arka.launcher.miniapps.image

internal class ClearAskImageViewModel(private val viewModel: AskImageViewModel) : () -> Unit {
    override fun invoke() = viewModel.clear()
}
