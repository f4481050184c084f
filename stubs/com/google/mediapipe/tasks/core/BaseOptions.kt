/*
 * Stand-in for MediaPipe's task options (com.google.mediapipe.tasks.core), which no registry serves: the model is an
 * absolute file path or a path in the app's assets, and [BaseOptions.open] opens it (a missing model fails).
 */
package com.google.mediapipe.tasks.core

import android.content.Context
import java.io.File
import java.io.InputStream

enum class Delegate { CPU }

class BaseOptions private constructor(val modelAssetPath: String) {
    internal fun open(context: Context): InputStream =
        if (modelAssetPath.startsWith("/")) File(modelAssetPath).inputStream() else context.assets.open(modelAssetPath)

    class Builder {
        private var path = ""
        fun setModelAssetPath(path: String) = apply { this.path = path }
        fun setDelegate(delegate: Delegate) = this
        fun build() = BaseOptions(path)
    }

    companion object {
        @JvmStatic fun builder() = Builder()
    }
}
