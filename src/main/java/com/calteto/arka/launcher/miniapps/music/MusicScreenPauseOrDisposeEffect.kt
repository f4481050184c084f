/*
 * Supplies the result a Compose lifecycle resume/pause effect must return; when the lifecycle
 * pauses or the effect is disposed, its callback does no work.
 */
package com.calteto.arka.launcher.miniapps.music

import androidx.lifecycle.compose.LifecyclePauseOrDisposeEffectResult
import androidx.lifecycle.compose.LifecycleResumePauseEffectScope

internal class MusicScreenPauseOrDisposeEffect(
    private val scope: LifecycleResumePauseEffectScope,
) : LifecyclePauseOrDisposeEffectResult {
    override fun runPauseOrOnDisposeEffect() {
    }
}
