package com.calteto.arka.launcher.miniapps.studio

import android.graphics.BitmapFactory

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap

/**
 * Decodes a thumbnail's file into an [ImageBitmap], or null when it can't be decoded.
 */
private fun decodeThumb(img: StudioImage): ImageBitmap? =
    BitmapFactory.decodeFile(img.file.path)?.asImageBitmap()
