/*
 * Wraps the private "arka" SharedPreferences in typed properties. Each getter reads its key with a
 * fallback default, and each setter commits through apply(), which updates memory at once and
 * writes to disk in the background. Nothing is cached here, so every read sees the latest write.
 */
package com.calteto.arka

import android.content.Context
import android.content.SharedPreferences

/** Pengaturan persisten ARKA, disimpan di SharedPreferences "arka". */
class ArkaSettings(context: Context) {
    private val prefs = context.getSharedPreferences("arka", Context.MODE_PRIVATE)

    /**
     * Null until a model id has been stored.
     */
    var modelId: String?
        get() = prefs.getString("model", null)
        set(v) = prefs.edit().putString("model", v).apply()

    /**
     * A missing or unknown stored name makes valueOf throw, and runCatching turns that into
     * SUPERTONIC. podcastStyle uses the same pattern with GUE.
     */
    var ttsEngine: ArkaTtsEngine
        get() = runCatching { ArkaTtsEngine.valueOf(prefs.getString("tts", "")!!) }
            .getOrDefault(ArkaTtsEngine.SUPERTONIC)
        set(v) = prefs.edit().putString("tts", v.name).apply()

    /**
     * The elvis operator repeats "F4" only to satisfy getString's nullable return type.
     */
    var voice: String
        get() = prefs.getString("voice", "F4") ?: "F4"
        set(v) = prefs.edit().putString("voice", v).apply()

    /**
     * Defaults to 1.0f; no range is enforced on writes.
     */
    var speechRate: Float
        get() = prefs.getFloat("rate", 1.0f)
        set(v) = prefs.edit().putFloat("rate", v).apply()

    var wakeWord: Boolean
        get() = prefs.getBoolean("wake", false)
        set(v) = prefs.edit().putBoolean("wake", v).apply()

    var podcast: Boolean
        get() = prefs.getBoolean("podcast", false)
        set(v) = prefs.edit().putBoolean("podcast", v).apply()

    /** Gaya podcast. Default GUE. */
    var podcastStyle: PodcastStyle
        get() = runCatching { PodcastStyle.valueOf(prefs.getString("podcast_style", "")!!) }
            .getOrDefault(PodcastStyle.GUE)
        set(v) = prefs.edit().putString("podcast_style", v.name).apply()

    /** Mode ekspresi. Default OFF. */
    var expressive: Boolean
        get() = prefs.getBoolean("expressive", false)
        set(v) = prefs.edit().putBoolean("expressive", v).apply()

    /** Paksa backend CPU. Default aktif. */
    var cpuOnly: Boolean
        get() = prefs.getBoolean("cpu_only", true)
        set(v) = prefs.edit().putBoolean("cpu_only", v).apply()

    /** Hanya dibaca di sini. */
    val constrained: Boolean get() = prefs.getBoolean("constrained", false)

    /**
     * Defaults to true, like cpuOnly; the other boolean flags default to false.
     */
    var widgets: Boolean
        get() = prefs.getBoolean("widgets", true)
        set(v) = prefs.edit().putBoolean("widgets", v).apply()
}
