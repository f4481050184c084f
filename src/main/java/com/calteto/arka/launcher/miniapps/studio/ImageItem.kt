package com.calteto.arka.launcher.miniapps.studio

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.calteto.arka.launcher.miniapps.miniAccent

/**
 * A [LazyListScope.items] `itemContent` lambda that renders the item at index [i] as a [Thumb],
 * bordered when it shows the same file as [img]; clicking it picks that item.
 */
internal class ImageItem(
    private val items: List<StudioImage>,
    private val img: StudioImage,
    private val vm: StudioViewModel,
) {
    /**
     * The unused scope keeps the (LazyItemScope, Int) shape that itemContent expects.
     */
    @Composable
    operator fun invoke(@Suppress("UNUSED_PARAMETER") scope: LazyItemScope, i: Int) {
        // The index must be within items, or this throws.
        val image = items[i]
        // Matching by file rather than by instance keeps the border when a different StudioImage
        // points at the same file.
        Thumb(
            img = image,
            modifier = Modifier
                .size(72.dp)
                .then(
                    if (image.file == img.file) Modifier.border(
                        2.dp, miniAccent, RoundedCornerShape(16.dp),
                    ) else Modifier,
                ),
            onClick = { vm.pick(image) },
        )
    }
}
