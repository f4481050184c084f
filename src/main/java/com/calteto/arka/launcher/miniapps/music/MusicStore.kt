package com.calteto.arka.launcher.miniapps.music

import android.content.Context
import java.io.File
import org.json.JSONObject

/**
 * Plain-JSON persistence for the ARKA Music mini-app.
 *
 *  • `music/<songId>.mp3`   — the completed pieces.
 *  • `music/<songId>.json`  — one metadata file per piece.
 *  • `music/job.json`       — the single active generation job.
 *
 * All I/O here is blocking — call it from a background dispatcher.
 */
object MusicStore {

    /**
     * Creates the folder on every call, so callers never see it missing.
     */
    fun dir(context: Context): File =
        File(context.filesDir, "music").apply { mkdirs() }

    private fun jobFile(context: Context) = File(dir(context), "job.json")

    fun mp3(context: Context, id: String) = File(dir(context), "$id.mp3")

    /**
     * Skips job.json, any metadata that fails to parse, and songs without an mp3; newest createdAt
     * first.
     */
    fun songs(context: Context): List<Song> =
        (dir(context).listFiles { f -> f.name.endsWith(".json") && f.name != "job.json" }
                ?: emptyArray())
            .mapNotNull { runCatching { Song.from(JSONObject(it.readText())) }.getOrNull() }
            // Songs whose mp3 is missing are skipped.
            .filter { mp3(context, it.id).isFile }
            .sortedByDescending { it.createdAt }

    /**
     * Overwrites any earlier metadata saved under the same id.
     */
    fun save(context: Context, song: Song) {
        File(dir(context), "${song.id}.json").writeText(song.json().toString())
    }

    fun delete(context: Context, id: String) {
        mp3(context, id).delete()
        File(dir(context), "$id.json").delete()
    }

    /**
     * Returns null when the job file is absent or unreadable.
     */
    fun job(context: Context): Job? =
        runCatching { Job.from(JSONObject(jobFile(context).readText())) }.getOrNull()

    fun writeJob(context: Context, job: Job) {
        // Write to a temp file, then rename it over the job file.
        val tmp = File(dir(context), "job.json.tmp")
        tmp.writeText(job.json().toString())
        tmp.renameTo(jobFile(context))
    }

    fun clearJob(context: Context) {
        jobFile(context).delete()
    }
}
