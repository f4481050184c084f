/*
 * Holds one generated song and maps it to and from JSON; json and from must use the same keys,
 * such as duration for durationSec.
 */
package com.calteto.arka.launcher.miniapps.music

import org.json.JSONObject

/** A generated song. */
data class Song(
    val id: String,
    val title: String,
    val caption: String,
    val lyrics: String,
    val durationSec: Int,
    val createdAt: Long,
    val genSec: Int,
) {
    fun json(): JSONObject = JSONObject()
        .put("id", id).put("title", title).put("caption", caption)
        .put("lyrics", lyrics).put("duration", durationSec)
        .put("created", createdAt).put("gen", genSec)

    companion object {
        // Only id is required: getString throws when it is missing, while any other absent key
        // becomes empty text or zero.
        fun from(o: JSONObject) = Song(
            o.getString("id"), o.optString("title"), o.optString("caption"),
            o.optString("lyrics"), o.optInt("duration"), o.optLong("created"), o.optInt("gen"),
        )
    }
}
