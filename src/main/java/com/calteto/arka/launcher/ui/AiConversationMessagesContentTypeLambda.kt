package com.calteto.arka.launcher.ui

internal class AiConversationMessagesContentTypeLambda(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * An index outside items throws; contentType receives the item itself, which may be null.
     */
    override operator fun invoke(index: Int): Any? = contentType(items[index])
}
