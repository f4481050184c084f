package com.calteto.arka.launcher.miniapps.skills

import android.graphics.Bitmap
import com.calteto.arka.ArkaWidget

/** One entry in the chat transcript. */
sealed interface ChatItem {
    /**
     * Equality compares text only, so two user messages with the same words are equal.
     */
    data class User(val text: String) : ChatItem
    /**
     * Never equal to a User with the same text, since data class equality also compares type.
     */
    data class Agent(val text: String) : ChatItem
    /** A picture shown in the chat. */
    data class Picture(val bitmap: Bitmap) : ChatItem
    /**
     * An answer with sources: [text] is the lead, and [links] are the
     * source links.
     */
    data class Source(val title: String, val text: String, val links: List<String>) : ChatItem
    /** A widget card shown in the chat. */
    data class Widget(val widget: ArkaWidget) : ChatItem
    /** One reasoning step with its outcome. */
    data class Step(val label: String, val detail: String, val ok: Boolean) : ChatItem
}
