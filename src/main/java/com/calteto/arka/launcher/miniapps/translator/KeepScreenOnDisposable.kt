/*
 * Disposal result that switches off the view's keep-screen-on flag once its Compose effect is
 * disposed.
 */
package com.calteto.arka.launcher.miniapps.translator

import android.view.View

import androidx.compose.runtime.DisposableEffectResult

private class KeepScreenOnDisposable(
    private val view: View,
) : DisposableEffectResult {
    override fun dispose() {
        view.keepScreenOn = false
    }
}
