package com.calteto.arka.launcher.miniapps.studio

import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import com.calteto.arka.launcher.ui.Orbit

/**
 * Decodes a thumbnail's file into an [ImageBitmap], or null when it can't be decoded.
 */
private fun decodeThumb(img: StudioImage): ImageBitmap? =
    BitmapFactory.decodeFile(img.file.path)?.asImageBitmap()

/** Gambar kecil dari berkas [img] (kotak kosong bila tak terbaca); mengetuknya menjalankan [onClick]. */
@Composable
internal fun Thumb(img: StudioImage, modifier: Modifier, onClick: () -> Unit) {
    val bitmap = remember(img.file) { decodeThumb(img) }
    Box(modifier.clip(RoundedCornerShape(16.dp)).background(Orbit.hullElevated).clickable(onClick = onClick)) {
        bitmap?.let { Image(it, img.prompt, Modifier.fillMaxSize(), contentScale = ContentScale.Crop) }
    }
}
