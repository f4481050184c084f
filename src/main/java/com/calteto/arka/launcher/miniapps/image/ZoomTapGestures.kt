/*
 * Toggles zoom on double tap by writing into state objects the caller owns, so whatever reads
 * scale and offset redraws with the new values.
 */
package com.calteto.arka.launcher.miniapps.image

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

// Ketuk dua kali: bergantian antara zoom 2,5x dan ukuran asli, lalu posisi direset.
internal class ZoomTapGestures(
    private val scale: MutableFloatState,
    private val offset: MutableState<Offset>,
) : PointerInputEventHandler {
    /**
     * Any scale above 1 goes back to 1, anything else to 2.5; for example, 1.8 becomes 1.
     */
    override suspend fun PointerInputScope.invoke() = detectTapGestures(onDoubleTap = {
        scale.floatValue = if (scale.floatValue > 1f) 1f else 2.5f
        offset.value = Offset.Zero
    })
}
