package com.calteto.arka.launcher.miniapps.studio

import android.graphics.BitmapFactory

import kotlinx.coroutines.flow.update

/** Opens an image as the result, with its prompt and bitmap. */
internal fun StudioViewModel.openImage(img: StudioImage) {
    // decodeFile returns null when decoding fails, and that null is stored.
    val bmp = BitmapFactory.decodeFile(img.file.path)
    // images is replaced by this one image alone.
    _state.update {
        it.copy(
            phase = StudioPhase.RESULT, seedImage = img, seedBitmap = bmp,
            prompt = img.prompt, images = listOf(img),
        )
    }
}
