/*
 * Ends a DisposableEffect by clearing the view's keep-screen-on flag, so the screen can time out
 * normally again.
 */
package com.calteto.arka.launcher.miniapps.studio

import android.view.View

import androidx.compose.runtime.DisposableEffectResult

/** Resets [View.setKeepScreenOn] when disposed. */
internal class ViewKeepScreenOnReset(private val view: View) : DisposableEffectResult {
    override fun dispose() {
        view.keepScreenOn = false
    }
}
