/*
 * Effect result that turns off the view's keep-screen-on flag when the effect is disposed.
 */
package com.calteto.arka.launcher.miniapps.reader

import android.view.View
import androidx.compose.runtime.DisposableEffectResult

class ReaderScreenDisposable(private val view: View) : DisposableEffectResult {
    override fun dispose() { view.keepScreenOn = false }
}
