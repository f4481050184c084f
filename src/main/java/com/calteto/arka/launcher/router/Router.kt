package com.calteto.arka.launcher.router

import android.content.Context
import com.calteto.arka.launcher.miniapps.HfAssets
import com.calteto.arka.launcher.miniapps.MiniApp

/**
 * On-device intent router: maps a free-text request onto one of [CHOICES] with Google's
 * **Laya** model (MediaPipe `DecisionMaker` task).
 *
 * Laya is a closed world: the model can only pick from the choices registered in [CHOICES] below.
 */
object Router {
    /**
     * The choice vocabulary. Each choice is a lowercased key plus a one-line description
     * and its destination; a null destination means the request stays in chat.
     */
    val CHOICES: List<Triple<String, String, MiniApp?>> = listOf(
        Triple("chat", "General question, chat, advice, or knowledge for the AI assistant", null),
        Triple("image", "Create, draw, or generate a picture or illustration", MiniApp.STUDIO),
        Triple("music", "Create or compose a song or music", MiniApp.MUSIC),
        Triple("translate", "Translate words or a conversation into another language", MiniApp.TRANSLATOR),
        Triple("summarize", "Summarize an article, web link, or long text", MiniApp.READER),
        Triple("research", "Research a topic on the web, compare prices or facts from several sources", MiniApp.RESEARCH),
        Triple("document", "Ask about a PDF, Word, Excel, or PowerPoint file", MiniApp.DOCS),
        Triple("camera", "Identify objects around me with the camera", MiniApp.DETECT),
        Triple("sticker", "Remove a photo background or make a sticker", MiniApp.CUTOUT),
        Triple("money", "Record an expense or income, or ask how much I spent", MiniApp.MONEY),
        Triple("schedule", "Plan a schedule, calendar event, or to-do task", MiniApp.AGENDA),
        Triple("photo", "Ask about a photo, receipt, or screenshot", MiniApp.ASK_IMAGE),
        Triple("record", "Record and transcribe a meeting or lecture", MiniApp.AUDIO_SCRIBE),
    )

    /** `litert-community/MediaPipe-DecisionMaker-Laya`, pinned. 678,477,844 bytes. */
    val ASSETS = HfAssets(
        "litert-community/MediaPipe-DecisionMaker-Laya",
        "415ff3eb5db8a0f75e6bfb1693e5f3153ad7adce",
        "router",
        mapOf("laya_s256.task" to 678_477_844L),
    )

    /** Routing below this confidence is treated as unsure. */
    const val MIN_CONFIDENCE = 0.15f

    /**
     * Message codes shared by RouterClient and RouterService. The service acts only on MSG_ROUTE,
     * and the client reads only MSG_RESULT replies.
     */
    const val MSG_ROUTE = 1
    const val MSG_RESULT = 2

    /** True when the model has been installed and should be used. */
    fun installed(c: Context) = ASSETS.isInstalled(c)

    /** Destination for a choice key; null means "stay in chat". */
    fun destination(key: String): MiniApp? = CHOICES.firstOrNull { it.first == key }?.third

    /** Worth routing: at least three words and no more than 300 characters. */
    fun worthRouting(q: String): Boolean {
        // Trimming first keeps leading or trailing whitespace from adding empty tokens to the word
        // count.
        val t = q.trim()
        // Words are runs split on whitespace: "open the camera" gives 3. Blank input trims to "",
        // which splits into one empty token and counts as 1.
        val words = t.split(Regex("\\s+")).size
        // The length limit is checked on the untrimmed text, so surrounding spaces count toward
        // the 300 characters.
        return words >= 3 && q.length <= 300
    }
}
