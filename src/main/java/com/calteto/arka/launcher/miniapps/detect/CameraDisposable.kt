/*
 * When the Compose effect is disposed, this unbinds all use cases from the camera provider, if one
 * is set, and then shuts down the executor.
 */
package com.calteto.arka.launcher.miniapps.detect

import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.compose.runtime.DisposableEffectResult
import kotlin.jvm.internal.Ref
import java.util.concurrent.ExecutorService

class CameraDisposable(
    private val provider: Ref.ObjectRef<ProcessCameraProvider?>,
    private val executor: ExecutorService,
) : DisposableEffectResult {
    override fun dispose() {
        provider.element?.unbindAll()
        executor.shutdown()
    }
}
