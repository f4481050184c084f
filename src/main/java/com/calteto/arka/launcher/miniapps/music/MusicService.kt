/*
 * Generates a song in a foreground service by running two bundled native tools one after the other
 * in a scratch cache directory. The companion start() writes a RUNNING job row and sends
 * ACTION_START with the request JSON, and onStartCommand then launches a worker thread that runs
 * run(). While the tools run, their output lines are turned into progress values that report()
 * throttles and publishes to both the MusicStore job row and the ongoing notification; a heartbeat
 * thread keeps the bar moving while audio renders. Cancelling sets a volatile flag and kills the
 * current process, and the worker records that as CANCELLED instead of FAILED. On success the MP3
 * is moved into MusicStore, a Song is saved, a DONE row is written and the service stops itself.
 */
package com.calteto.arka.launcher.miniapps.music

import android.app.ActivityManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.util.Log
import com.calteto.arka.launcher.R
import com.calteto.arka.launcher.miniapps.MiniApp
import com.calteto.arka.launcher.miniapps.MiniAppActivity
import java.io.File
import org.json.JSONObject

/**
 * Runs the ACE-Step pipeline as two child processes — `libacestep_lm.so`
 * (writes the song structure) then `libacestep_synth.so` (renders the MP3).
 * Each is given the model files under [MusicAssets.dir] via `--models DIR`.
 *
 * It runs here, in a foreground service, so it survives the user leaving the
 * mini-app and shows progress in the shade.
 */
class MusicService : Service() {

    /**
     * Guards against a second generation: a START that arrives while this thread is alive starts
     * no new worker.
     */
    private var worker: Thread? = null
    /**
     * Volatile because the worker sets it and the main thread reads it in the cancel path.
     */
    @Volatile private var proc: Process? = null
    /**
     * Read by the worker in runTool and in run's catch block to tell a user cancel from a real
     * failure.
     */
    @Volatile private var cancelled = false

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_START -> {
                val req = intent.getStringExtra(EXTRA_REQUEST)
                    ?.let { SongRequest.from(JSONObject(it)) }
                // Called before the request and worker checks, so every START reaches
                // startForeground, which a service launched through startForegroundService must do
                // promptly.
                goForeground(progressNotification("Menyiapkan…", 0f))
                if (req != null && worker?.isAlive != true) {
                    // Reset before each new worker so that a cancel left over from an earlier job
                    // does not abort this one at its first runTool check.
                    cancelled = false
                    worker = Thread({ run(req) }, "arka-music").also { it.start() }
                }
            }
            ACTION_CANCEL -> {
                cancelled = true
                // Killing the process ends its output stream, so runTool's read loop returns and,
                // because cancelled is now true, runTool throws InterruptedException.
                proc?.destroyForcibly() // unblocks the worker's read loop
                if (worker?.isAlive != true) {
                    // Nothing is running to write the CANCELLED row, so do it
                    // here and stop the service.
                    val j = MusicStore.job(this)
                    if (j != null && j.state == JobState.RUNNING) {
                        MusicStore.writeJob(
                            this,
                            j.copy(state = JobState.CANCELLED, updatedAt = System.currentTimeMillis()),
                        )
                    }
                    stopSelf()
                }
            }
        }
        return START_NOT_STICKY
    }

    private fun goForeground(n: Notification) {
        // API 35 and later use the media-processing service type; older releases fall back to data
        // sync.
        val type = if (Build.VERSION.SDK_INT >= 35) {
            ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROCESSING
        } else {
            ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
        }
        startForeground(NOTIF_PROGRESS, n, type)
    }

    private fun run(req: SongRequest) {
        val t0 = System.currentTimeMillis()
        // Last reported stage and fraction, re-published by the heartbeat.
        var stage = "Menyiapkan…"
        var fraction = 0f
        // Starts at 0 so the first report is always published.
        var lastTick = 0L

        // Render time estimate per clip-second depends on the VAE chunk size.
        val ram = freeRam()
        // Example: 3.5 GB available gives chunk 512, so a 60 s clip is estimated at 60×7300+15000
        // = 453000 ms; with chunk 256 it would be 525000 ms.
        val chunk = if (ram >= 3_000_000_000L) 512 else 256
        val estimateMs = req.durationSec * (if (chunk == 512) 7300L else 8500L) + 15_000L
        // Stays 0 until the synth output shows the VAE stage, and the heartbeat uses it to switch
        // to time-based progress.
        var renderStart = 0L

        fun report(s: String, f: Float, force: Boolean = false) {
            // report runs on both the worker and the heartbeat thread, so this lock serialises the
            // shared stage, fraction and lastTick. A call that is not forced and comes less than 1
            // s after the last publish only updates stage and fraction.
            synchronized(this) {
                val now = System.currentTimeMillis()
                stage = s
                fraction = f
                if (force || now - lastTick >= 1_000) {
                    lastTick = now
                    MusicStore.writeJob(
                        this,
                        Job(JobState.RUNNING, s, f, t0, now, req, null, null),
                    )
                    notifications().notify(NOTIF_PROGRESS, progressNotification(s, f))
                }
            }
        }

        // Heartbeat: while rendering, ease the bar along by elapsed-versus-
        // estimate; before that, re-publish the current stage every 10 s.
        val heart = Thread {
            var beats = 0
            try {
                while (true) {
                    Thread.sleep(1_000)
                    // Example: 226500 ms into a 453000 ms estimate gives r = 0.5 and a bar at
                    // 0.72; at r = 2 the bar is 0.94 + 0.05×0.5 = 0.965.
                    if (renderStart > 0L) {
                        val r = (System.currentTimeMillis() - renderStart).toFloat() / estimateMs
                        if (r < 1f) {
                            // 0.50 → 0.94 across the render.
                            report("Merender audio…", 0.50f + 0.44f * r)
                        } else {
                            // Past the estimate, keep creeping and say so.
                            // Asymptotic so it never arrives and never snaps.
                            report("Merender audio… lebih lama dari perkiraan", 0.94f + 0.05f * (1f - 1f / r))
                        }
                    } else if (++beats % 10 == 0) {
                        report(stage, fraction, force = true)
                    }
                }
            } catch (_: InterruptedException) {
            }
        }.apply { isDaemon = true }

        try {
            // error throws IllegalStateException; the catch below stores its message as the FAILED
            // reason.
            if (!MusicAssets.isInstalled(this)) error("Model musik belum diunduh.")
            heart.start()
            // Cleared on every run so that a song0.json or song00.mp3 left by an earlier run
            // cannot pass the output checks below.
            val job = File(cacheDir, "music-job").apply {
                deleteRecursively()
                mkdirs()
            }
            File(job, "song.json").writeText(request(req).toString())

            report("Menyiapkan model…", 0.01f, force = true)

            // ── Stage 1: compose the song structure ──
            // Progress follows the generated code count against 5 codes per second.
            val totalSteps = 5 * req.durationSec
            runTool("libacestep_lm.so", job, listOf("--request", "song.json", "--max-seq", "${maxSeq(req)}")) { line ->
                if (line.startsWith("[LM-Phase1]")) {
                    report("Menulis struktur lagu…", 0.03f)
                } else if (line.startsWith("[LM-Phase2] Step")) {
                    val n = Regex("""(\d+) total codes""").find(line)?.groupValues?.get(1)?.toIntOrNull() ?: 0
                    report("Menulis struktur lagu…", 0.04f + 0.08f * (n.toFloat() / totalSteps).coerceIn(0f, 1f))
                }
            }

            // The composition tool's output, which the synth stage reads as its request.
            val song0 = File(job, "song0.json")
            if (!song0.isFile) error("Tahap komposisi tidak menghasilkan apa-apa.")

            // ── Stage 2: render audio ──
            runTool(
                "libacestep_synth.so",
                job,
                listOf("--request", "song0.json", "--vae-chunk", "$chunk", "--vae-overlap", "32"),
            ) { line ->
                if (line.startsWith("[DiT] Step")) {
                    // "[DiT] Step 3/8"
                    val m = Regex("Step (\\d+)/(\\d+)").find(line)?.groupValues
                    val s = m?.get(1)?.toIntOrNull() ?: 1
                    val n = m?.get(2)?.toIntOrNull() ?: 8
                    // Example: "Step 3/8" gives 0.13 + 0.37×2/8 ≈ 0.22. Forced so that each step
                    // is shown. A line that does not match the pattern is treated as step 1 of 8.
                    report("Menyusun musik · langkah $s/$n", 0.13f + 0.37f * ((s - 1).toFloat() / n), force = true)
                } else if (line.startsWith("[Load] VAE") || line.startsWith("[VAE]")) {
                    // Start the render clock once the VAE stage begins.
                    if (renderStart == 0L) renderStart = System.currentTimeMillis()
                } else if (line.startsWith("[MP3]")) {
                    report("Menyimpan MP3…", 0.97f, force = true)
                }
            }
            // Stopped and joined before the DONE row is written, so a late heartbeat report cannot
            // overwrite it with a RUNNING row.
            heart.interrupt()
            heart.join()

            val mp3 = File(job, "song00.mp3")
            if (!mp3.isFile) error("Tahap audio tidak menghasilkan file.")

            val id = "song_" + System.currentTimeMillis()
            val dst = MusicStore.mp3(this, id)
            // renameTo can fail, for example across filesystems, so the file is copied as a
            // fallback.
            if (!mp3.renameTo(dst)) mp3.copyTo(dst, overwrite = true)

            // Example: the caption "lagu pop ceria, gitar akustik, santai" is split on spaces and
            // commas, blanks are dropped, and the first five words give "lagu pop ceria gitar
            // akustik".
            val title = req.title.ifBlank { req.caption.split(' ', ',').filter { it.isNotBlank() }.take(5).joinToString(" ") }
            val song = Song(id, title, req.caption, req.lyrics, req.durationSec, System.currentTimeMillis(), ((System.currentTimeMillis() - t0) / 1000).toInt())
            MusicStore.save(this, song)
            MusicStore.writeJob(this, Job(JobState.DONE, "Selesai", 1f, t0, System.currentTimeMillis(), req, id, null))

            job.deleteRecursively()
            // Example: genSec 125 gives "2 mnt 5 dtk".
            notifyDone("Lagu selesai: ${song.title}", "Dibuat dalam ${song.genSec / 60} mnt ${song.genSec % 60} dtk. Ketuk untuk memutar.")
        } catch (e: Exception) {
            heart.interrupt()
            heart.join()
            // The flag is checked instead of the exception type because killing the process can
            // surface as InterruptedException from runTool or as an I/O error from the read.
            if (cancelled) {
                MusicStore.writeJob(this, Job(JobState.CANCELLED, "Dibatalkan", 0f, t0, System.currentTimeMillis(), req, null, null))
            } else {
                Log.w(TAG, "Song failed", e)
                val why = e.message ?: "Gagal membuat lagu."
                MusicStore.writeJob(this, Job(JobState.FAILED, "Gagal", 0f, t0, System.currentTimeMillis(), req, null, why))
                notifyDone("Gagal membuat lagu", e.message ?: "Coba lagi.")
            }
            File(cacheDir, "music-job").deleteRecursively()
        } finally {
            // Also runs after success. stopForeground removes only the progress notification
            // (NOTIF_PROGRESS), so the result posted under NOTIF_DONE stays visible.
            heart.interrupt()
            proc = null
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf()
        }
    }

    /**
     * CPUs at ≥ 85% of the top max frequency, read from the allowed-CPU list
     * and /sys/devices/system/cpu; empty on any read or parse failure.
     */
    private fun bigCores(): List<Int> = runCatching {
        // The value is a list of CPU indices or ranges, such as "0-3,6".
        val line = File("/proc/self/status").readLines().first { it.startsWith("Cpus_allowed_list") }
        // Example: "0-3,6" becomes [0, 1, 2, 3, 6].
        val cpus = line.substringAfter(':').trim().split(',').flatMap { part ->
            if ('-' in part) part.split('-').map { it.trim().toInt() }.let { (a, b) -> (a..b).toList() }
            else listOf(part.trim().toInt())
        }
        val freq = cpus.associateWith { File("/sys/devices/system/cpu/cpu$it/cpufreq/cpuinfo_max_freq").readText().trim().toLong() }
        val top = freq.values.max()
        // Example: with maximum frequencies of 2000000 and 3000000 the threshold is 2550000, so
        // only the 3000000 cores are kept.
        cpus.filter { freq.getValue(it) >= top * 85 / 100 }
    }.getOrDefault(emptyList())

    /**
     * Runs a bundled native tool in [job], passing each output line to [onLine].
     * With at least two big cores it is pinned to them via taskset and
     * ACE_THREADS is their count; otherwise ACE_THREADS = 4.
     */
    private fun runTool(lib: String, job: File, args: List<String>, onLine: (String) -> Unit) {
        // Checked before spawning, so a cancel that arrives between the two stages skips the synth
        // tool entirely.
        if (cancelled) throw InterruptedException()
        val exe = File(applicationInfo.nativeLibraryDir, lib)
        if (!exe.isFile) error("Mesin musik tidak tersedia untuk HP ini.")

        val cores = bigCores()
        val cmd = buildList {
            add(exe.path)
            add("--models"); add(MusicAssets.dir(this@MusicService).path)
            addAll(args)
        }
        val taskset = File("/system/bin/taskset")
        val spawn = if (cores.size >= 2 && taskset.canExecute()) {
            // Builds a hex CPU bitmask for taskset's first argument. Example: cores 4–7 set bits
            // 4–7, giving "f0".
            listOf(taskset.path, cores.fold(0L) { m, c -> m or (1L shl c) }.toString(16)) + cmd
        } else {
            cmd
        }

        // stderr is merged into stdout so that progress lines and error text go through a single
        // read loop and into tail.
        val b = ProcessBuilder(spawn)
            .directory(job).redirectErrorStream(true)
        b.environment()["ACE_THREADS"] = (if (cores.size >= 2) cores.size else 4).toString()
        Log.i(TAG, "$lib on cores $cores")

        val p = b.start().also { proc = it }
        // Keeps only the last 20 lines, which are logged if the tool exits with a non-zero code.
        val tail = ArrayDeque<String>()
        p.inputStream.bufferedReader().useLines { lines ->
            lines.forEach { l -> if (tail.size >= 20) tail.removeFirst(); tail.addLast(l); onLine(l) }
        }
        val code = p.waitFor()
        // Checked before the exit code because a killed process exits non-zero and would otherwise
        // be reported as a failure.
        if (cancelled) throw InterruptedException()
        if (code != 0) {
            Log.w(TAG, "$lib exited $code:\n${tail.joinToString("\n")}")
            throw IllegalStateException(
                when (code) {
                    // Killed with SIGKILL, e.g. by the system under memory pressure.
                    137, 9 -> "Proses dihentikan sistem (RAM habis?). Tutup ARKA dan app berat lain, lalu coba lagi."
                    else -> "Mesin musik berhenti (kode $code)."
                },
            )
        }
    }

    /** Available memory as reported by ActivityManager. */
    private fun freeRam(): Long {
        val a = ActivityManager.MemoryInfo()
        getSystemService(ActivityManager::class.java).getMemoryInfo(a)
        return a.availMem
    }

    /** The caption, with the voice's tag appended when the song has lyrics and the tag is not empty. */
    private fun caption(r: SongRequest): String {
        val flavour = Voice.byId(r.voice).tag
        // Instrumental requests keep the caption unchanged. Otherwise trailing spaces, commas and
        // periods are trimmed before ", tag" is added.
        return if (flavour.isEmpty() || r.lyrics.isBlank()) r.caption
        else "${r.caption.trimEnd(' ', ',', '.')}, $flavour"
    }

    /**
     * LM sequence cap: 5 codes per second of audio, a fixed hint budget and
     * half the lyric length, rounded up to a multiple of 256 and at least 1024.
     */
    private fun maxSeq(r: SongRequest): Int {
        val audio = 5 * r.durationSec
        val hint = 768
        val lyric = r.lyrics.length / 2
        // Example: 60 s and 600 lyric characters give 300+768+300 = 1368, which rounds up to 1536;
        // a 10 s instrumental gives 818, which is raised to 1024.
        return ((audio + hint + lyric + 255) / 256 * 256).coerceAtLeast(1024)
    }

    /**
     * Serialised into song.json. Blank lyrics are replaced with "[Instrumental]", and the caption
     * includes the voice tag from caption().
     */
    private fun request(r: SongRequest): JSONObject = JSONObject()
        .put("lm_model", MusicAssets.LM)
        .put("synth_model", MusicAssets.DIT)
        .put("caption", caption(r))
        .put("lyrics", r.lyrics.ifBlank { "[Instrumental]" })
        .put("duration", r.durationSec)
        .put("vocal_language", r.language)
        .put("inference_steps", 8)
        .put("guidance_scale", 1.0)
        .put("shift", 3.0)

    private fun notifications(): NotificationManager {
        val nm = getSystemService(NotificationManager::class.java)
        // The channel is created on first use, so any notification path can call this first.
        if (nm.getNotificationChannel(CHANNEL) == null) {
            nm.createNotificationChannel(
                NotificationChannel(CHANNEL, "Studio Musik", NotificationManager.IMPORTANCE_LOW)
                    .apply { description = "Progres dan hasil pembuatan lagu" },
            )
        }
        return nm
    }

    /**
     * FLAG_UPDATE_CURRENT refreshes the extras of an existing PendingIntent that has the same
     * request code and intent.
     */
    private fun openApp(): PendingIntent = PendingIntent.getActivity(
        this,
        0,
        Intent(this, MiniAppActivity::class.java)
            .putExtra(MiniAppActivity.EXTRA_APP, MiniApp.MUSIC.id)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP),
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
    )

    private fun progressNotification(stage: String, f: Float): Notification {
        notifications()
        // The "Batalkan" action sends ACTION_CANCEL back to this service through onStartCommand.
        val cancelPi = PendingIntent.getService(
            this, 1,
            Intent(this, MusicService::class.java).setAction(ACTION_CANCEL),
            PendingIntent.FLAG_IMMUTABLE,
        )
        // setOnlyAlertOnce keeps the frequent progress updates from alerting the user again each
        // time.
        val b = Notification.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_stat_music)
            .setContentTitle("Membuat lagu · ${(f * 100).toInt()}%")
            .setContentText(stage)
            .setProgress(100, (f * 100).toInt(), false)  // false → determinate
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setContentIntent(openApp())
            .addAction(Notification.Action.Builder(null, "Batalkan", cancelPi).build())
        return b.build()
    }

    /**
     * Uses its own id, NOTIF_DONE, so the result is not removed when the progress notification is.
     */
    private fun notifyDone(title: String, text: String) {
        notifications().notify(
            NOTIF_DONE,
            Notification.Builder(this, CHANNEL)
                .setSmallIcon(R.drawable.ic_stat_music)
                .setContentTitle(title)
                .setContentText(text)
                .setAutoCancel(true)
                .setContentIntent(openApp())
                .build(),
        )
    }

    companion object {
        const val ACTION_START = "com.calteto.arka.launcher.music.START"
        const val ACTION_CANCEL = "com.calteto.arka.launcher.music.CANCEL"
        const val EXTRA_REQUEST = "request"

        private const val CHANNEL = "music"
        private const val NOTIF_PROGRESS = 4101
        private const val NOTIF_DONE = 4102
        private const val TAG = "ArkaMusic"

        /**
         * Write the RUNNING job row, then hand the request to the foreground
         * service.
         */
        fun start(context: Context, req: SongRequest) {
            val now = System.currentTimeMillis()
            // The RUNNING row is written before the service starts, so the UI already shows a job
            // while the service is still launching.
            MusicStore.writeJob(context, Job(JobState.RUNNING, "Menyiapkan…", 0f, now, now, req, null, null))
            context.startForegroundService(
                Intent(context, MusicService::class.java)
                    .setAction(ACTION_START)
                    .putExtra(EXTRA_REQUEST, req.json().toString()),
            )
        }

        /**
         * Returns null when the service cannot be started; the service itself writes the CANCELLED
         * row if no worker is running.
         */
        fun cancel(context: Context): ComponentName? =
            context.startService(Intent(context, MusicService::class.java).setAction(ACTION_CANCEL))
    }
}
