/*
 * Renders one chat row picked by index from the list captured at construction. It switches on the
 * ChatItem subtype to draw a bubble, a step chip, a 220dp rounded bitmap, a glass widget or a
 * source card. Only widgets receive the shared SkillsUiChatActions, so their toggles, picks and
 * closes reach the ViewModel.
 */
package com.calteto.arka.launcher.miniapps.skills

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.unit.dp
import com.calteto.arka.launcher.ui.GlassWidget

/** Menampilkan satu item obrolan sesuai jenisnya. */
class SkillsUiChatItemContent(private val items: List<ChatItem>, private val actions: SkillsUiChatActions) {
    @Composable
    fun invoke(itemInList: LazyItemScope, index: Int) {
        // The index must be valid for the captured list. It must be the same list the lazy list
        // was sized from, or lookups can go out of range.
        val item = items[index]
        when (item) {
            is ChatItem.User -> Bubble(item.text, true)
            is ChatItem.Agent -> Bubble(item.text, false)
            is ChatItem.Step -> StepChip(item)
            is ChatItem.Picture -> Image(
                bitmap = item.bitmap.asImageBitmap(),
                contentDescription = "Gambar dari skill",
                modifier = Modifier
                    .size(220.dp)
                    .clip(RoundedCornerShape(18.dp))
                    .background(Color.White),
            )
            is ChatItem.Widget -> GlassWidget(item.widget, actions)
            is ChatItem.Source -> SourceCard(item)
        }
    }
}
