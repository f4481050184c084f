/*
 * Describes a song to generate and maps it to and from JSON, where language is stored under the
 * key lang.
 */
package com.calteto.arka.launcher.miniapps.music

import org.json.JSONObject

/** The text description of a song to generate. */
data class SongRequest(
    val title: String,
    val caption: String,
    val lyrics: String,
    val durationSec: Int,
    val language: String,
    val voice: String = Voice.AUTO.id,
) {
    fun json(): JSONObject = JSONObject()
        .put("title", title).put("caption", caption).put("lyrics", lyrics)
        .put("duration", durationSec).put("lang", language).put("voice", voice)

    companion object {
        // Missing keys fall back to defaults: duration 30, lang "id", voice Voice.AUTO's id, and
        // empty text for the rest; voice stays a raw string and is not checked against Voice here.
        fun from(o: JSONObject) = SongRequest(
            o.optString("title"), o.optString("caption"), o.optString("lyrics"),
            o.optInt("duration", 30), o.optString("lang", "id"),
            o.optString("voice", Voice.AUTO.id),
        )
    }
}
