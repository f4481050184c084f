/*
 * Holds one music-generation job's status and converts it to and from a JSONObject; json() and
 * from() use the same keys, so a round trip gives back an equal Job.
 */
package com.calteto.arka.launcher.miniapps.music

import org.json.JSONObject

/**
 * Immutable job status, serializable to and from JSON.
 */
data class Job(
    val state: JobState,
    val stage: String,
    val progress: Float,
    val startedAt: Long,
    val updatedAt: Long,
    val request: SongRequest,
    val songId: String? = null,
    val error: String? = null
) {
    /** True when a RUNNING job has not been updated for more than 90 seconds. */
    val stale: Boolean
        get() = state == JobState.RUNNING && System.currentTimeMillis() - updatedAt > 90_000

    /**
     * Writes a null songId or error as an empty string, so every key is always present; from()
     * turns an empty string back into null.
     */
    fun json(): JSONObject = JSONObject()
        .put("state", state.name)
        .put("stage", stage)
        .put("progress", progress)
        .put("started", startedAt)
        .put("updated", updatedAt)
        .put("request", request.json())
        .put("song", songId ?: "")
        .put("error", error ?: "")

    companion object {
        // Only "state" is required: getString throws if it is missing, and valueOf throws on an
        // unknown name. Other missing keys fall back to an empty string, zero or an empty request.
        fun from(o: JSONObject): Job = Job(
            state = JobState.valueOf(o.getString("state")),
            stage = o.optString("stage"),
            progress = o.optDouble("progress", 0.0).toFloat(),
            startedAt = o.optLong("started"),
            updatedAt = o.optLong("updated"),
            request = SongRequest.from(o.optJSONObject("request") ?: JSONObject()),
            songId = o.optString("song").ifEmpty { null },
            error = o.optString("error").ifEmpty { null }
        )
    }
}
