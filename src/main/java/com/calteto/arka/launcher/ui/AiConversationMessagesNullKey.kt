package com.calteto.arka.launcher.ui

/** Default content type for the message list items: always null. */
internal object AiConversationMessagesNullKey : (Any?) -> Any? {
    /**
     * Ignores the item, so the content type never depends on it.
     */
    override operator fun invoke(@Suppress("UNUSED_PARAMETER") item: Any?) = null
}
