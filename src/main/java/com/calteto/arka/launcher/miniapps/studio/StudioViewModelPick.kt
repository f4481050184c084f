package com.calteto.arka.launcher.miniapps.studio

import android.graphics.BitmapFactory

import kotlinx.coroutines.flow.update

/** Picks a thumbnail as the seed image. */
internal fun StudioViewModel.pickImage(img: StudioImage) {
    val bmp = BitmapFactory.decodeFile(img.file.path)
    // Clears the earlier result and seed text, and a failed decode stores a null bitmap.
    _state.update { it.copy(result = "", seedText = "", seedBitmap = bmp, seedImage = img) }
}
