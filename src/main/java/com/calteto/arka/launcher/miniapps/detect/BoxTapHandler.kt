/*
 * Turns a tap on the camera preview into the choice of one detected object. Each box in
 * state.found is tested against the tap point, and onTap receives the match.
 */
package com.calteto.arka.launcher.miniapps.detect

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

internal class BoxTapHandler(
    private val state: DetectState,
    private val onTap: (Found) -> Unit,
    private val ox: Float, private val scale: Float, private val oy: Float,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectTapGestures { pt ->
            // Among the boxes under the tap, the smallest one wins.
            state.found
                .filter {
                    // Box edges go through boxX and boxY with the offsets and scale before they
                    // are compared with the tap point. If no box contains the tap, onTap is not
                    // called.
                    pt.x in boxX(ox, state, scale, it.box.left)..boxX(ox, state, scale, it.box.right) &&
                        pt.y in boxY(oy, state, scale, it.box.top)..boxY(oy, state, scale, it.box.bottom)
                }
                .minByOrNull { it.box.width() * it.box.height() }
                ?.let(onTap)
        }
    }
}
