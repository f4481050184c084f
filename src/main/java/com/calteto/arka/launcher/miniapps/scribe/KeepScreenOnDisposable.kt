package com.calteto.arka.launcher.miniapps.scribe

import android.view.View
import androidx.compose.runtime.DisposableEffectResult

/** Mematikan keepScreenOn pada view saat efek dibuang. */
class KeepScreenOnDisposable(
    private val view: View
) : DisposableEffectResult {
    /**
     * Clears the flag once the effect is disposed, so the screen may turn off again.
     */
    override fun dispose() {
        view.keepScreenOn = false
    }
}
