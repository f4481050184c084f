/*
 * Drives the music mini-app under Robolectric, covering three flows. The view-model downloads the
 * model files, pausing and resuming. Lyrics are written and a song is made through MusicService,
 * then played, shared and deleted. A job's progress and failure are reported from its native
 * tools. The tools are replaced by shell scripts written into nativeLibraryDir. Each script blocks
 * at `go` until expect creates the go file, so the test reads the job row at a known stage before
 * releasing it. until, job and expect poll by starting queued services and idling the main looper.
 * device and clear reset the FileProvider roots around each test.
 */
package com.calteto.arka.launcher.miniapps.music

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.lifecycle.ViewModelStore
import androidx.test.core.app.ApplicationProvider
import com.calteto.arka.aceStepDevice
import com.calteto.arka.aceStepFiles
import com.calteto.arka.forgetFileProviderRoots
import com.calteto.arka.installModel
import com.calteto.arka.launcher.miniapps.MiniApp
import com.calteto.arka.launcher.miniapps.reader.await
import com.calteto.arka.launcher.miniapps.reader.make
import com.calteto.arka.startServices
import java.io.File
import kotlin.math.abs
import loopback.HuggingFace
import loopback.Loopback
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowStatFs

@RunWith(RobolectricTestRunner::class)
class MusicTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * Owned by the test, so clear ends every view-model that make created here.
     */
    private val models = ViewModelStore()

    @get:Rule
    val hub = TemporaryFolder()

    @Before
    fun device() {
        forgetFileProviderRoots()
        aceStepDevice(app)
    }

    @After
    fun clear() {
        models.clear()
        forgetFileProviderRoots()
    }

    /** The notification titled [title], waited for: the service posts it just after it writes the job's end. */
    private fun notification(title: String): Notification {
        // Queries the shadow NotificationManager afresh on each call, so until can see a
        // notification posted after the first check.
        val titled = {
            shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
                .firstOrNull { it.extras.getString(Notification.EXTRA_TITLE) == title }
        }
        until { titled() != null }
        return titled()!!
    }

    @Test
    fun downloadsTheModelsFromHuggingFaceWithPauseThenDeletes() {
        Loopback.install()
        HuggingFace.root = hub.root
        // Reports Int.MAX_VALUE available blocks at the root, so the device appears to have room
        // for the model files.
        ShadowStatFs.registerStats("/", 0, 0, Int.MAX_VALUE)
        // The files to be served sit under the temporary hub root, at the repository's path.
        aceStepFiles(File(hub.root, "Serveurperso/ACE-Step-1.5-GGUF"))
        // All but the VAE are on the device already.
        aceStepFiles(MusicAssets.dir(app))
        // The download writes into this .part file beside the final name, and its length shows
        // that bytes have arrived.
        val part = File(MusicAssets.dir(app), "vae-BF16.gguf.part")
        File(MusicAssets.dir(app), "vae-BF16.gguf").delete()
        val vm = models.make<MusicViewModel>()
        vm.refresh()
        vm.state.await { it.phase == MusicPhase.NEED_DOWNLOAD }
        vm.download()
        // Busy-waits for the first bytes, so the pause lands in the middle of the transfer rather
        // than before it starts.
        while (part.length() == 0L) Thread.sleep(1)
        vm.pauseDownload()
        vm.state.await { it.phase == MusicPhase.NEED_DOWNLOAD && it.notice == "Unduhan dijeda; lanjutkan kapan saja." }
        // The part stays below the full size of the file, so the pause really stopped the
        // transfer.
        assertTrue(part.length() < 337_420_928L)
        vm.download()
        // The second download call resumes, and READY reports every byte of TOTAL_BYTES as
        // downloaded.
        assertEquals(MusicAssets.TOTAL_BYTES, vm.state.await { it.phase == MusicPhase.READY }.downloaded)
        vm.deleteModels()
        vm.state.await { it.phase == MusicPhase.NEED_DOWNLOAD && it.downloaded == 0L }
    }

    @Test
    fun writesLyricsAndMakesASongThroughTheServiceThenPlaysSharesAndDeletesIt() {
        aceStepFiles(MusicAssets.dir(app))
        // The installed model answers the lyrics prompt with a fixed reply; its escaped \n turn
        // into real line breaks.
        installModel(app, "Tulis lirik lagu => Ini liriknya:\\n[Verse]\\nHujan turun pelan\\n[Chorus]\\nTetap di sini")
        val vm = models.make<MusicViewModel>()
        vm.refresh()
        assertTrue(vm.state.await { it.phase == MusicPhase.READY }.supported)
        vm.setCaption("Lo-fi santai, hujan sore")
        vm.setVoice(Voice.FEMALE)
        vm.setDuration(12)
        vm.writeLyrics()
        // The reply's lead-in line is dropped, and only the sectioned lyrics reach the state.
        assertEquals("[Verse]\nHujan turun pelan\n[Chorus]\nTetap di sini", vm.state.await { !it.writingLyrics }.lyrics)
        vm.generate()
        assertTrue(vm.state.value.running)
        // generate only queues the service, and startServices runs it so the song is actually
        // made.
        startServices()
        val song = vm.state.await { it.songs.isNotEmpty() }.songs.single()
        // The title is the caption with its comma removed.
        assertEquals("Lo-fi santai hujan sore", song.title)
        assertEquals("Lagu selesai. Putar di bawah.", vm.state.value.notice)
        // The song's notification: tapping it opens Studio Musik as its tile does.
        notification("Lagu selesai: Lo-fi santai hujan sore").contentIntent.send()
        val tapped = shadowOf(app).nextStartedActivity
        MiniApp.MUSIC.open(app)
        // Intents are compared through toUri, because Intent has no value equality.
        assertEquals(shadowOf(app).nextStartedActivity.toUri(0), tapped.toUri(0))
        val mp3 = MusicStore.mp3(app, song.id)
        assertTrue(mp3.name.matches(Regex("song_\\d+\\.mp3")))
        vm.toggle(song)
        assertEquals(song.id, vm.state.value.playing)
        // The player's length matches the 12 seconds set with setDuration.
        assertEquals(12, vm.state.value.lengthMs / 1000)
        vm.toggle(song)
        assertTrue(vm.state.value.paused)
        // share returns a chooser, and the sharing intent with the file's stream URI sits in its
        // EXTRA_INTENT.
        val shared = vm.share(song).getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(mp3.name, shared.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!.lastPathSegment)
        vm.delete(song)
        assertTrue(vm.state.value.songs.isEmpty())
        assertFalse(mp3.exists())
        assertEquals(null, vm.state.value.playing)
    }

    /** A tool of the test's own in nativeLibraryDir; `go` waits until the test lets it on. */
    private fun tool(name: String, script: String) = File(app.applicationInfo.nativeLibraryDir, name)
        .writeText("#!/bin/sh\ngo() { until [ -e go ]; do sleep 0.02; done; rm go; }\n$script\n")

    /** Runs the started services and idles the main looper until [ok] holds (or fails after 20 s). */
    private fun until(ok: () -> Boolean) {
        // The deadline is 20 seconds from the first check, and the assertion fails the test once
        // it passes.
        val until = System.currentTimeMillis() + 20_000
        while (!ok()) {
            assertTrue(System.currentTimeMillis() < until)
            // Each round starts services queued since the last round, runs posted main-thread
            // work, and sleeps so the tool processes get time.
            startServices()
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    private fun job(ok: (Job) -> Boolean): Job {
        // The row is re-read on every round; while no job is stored, ok is not called and the wait
        // goes on.
        until { MusicStore.job(app)?.let(ok) == true }
        return MusicStore.job(app)!!
    }

    /** Waits for the job row at [stage] and [progress], then lets the tool on past its `go` (unless it is to be cancelled there). */
    private fun expect(stage: String, progress: Float, go: Boolean = true) {
        // Progress is matched within 0.001, since it is a Float computed from the tool's lines.
        job { it.stage == stage && abs(it.progress - progress) < 0.001f }
        // Creating go releases the script's go function, which deletes the file again so the next
        // go waits.
        if (go) File(app.cacheDir, "music-job/go").createNewFile()
    }

    @Test
    fun progressFollowsTheToolsLinesAndTheNotificationCancels() {
        aceStepFiles(MusicAssets.dir(app))
        tool("libacestep_lm.so", "echo '[LM-Phase1] x'; sleep 1.1; echo '[LM-Phase2] Step 5: 25 total codes'; go; echo '{}' > song0.json")
        // The synth tool's step 3/8 maps to 0.13 + 0.37·2/8 = 0.2225, so two of the eight steps
        // count as done.
        tool("libacestep_synth.so", "echo '[DiT] Step 3/8'; go; echo '[MP3] x'; go")
        MusicService.start(app, SongRequest("", "pop", "", 10, "id"))
        startServices()
        expect("Menulis struktur lagu…", 0.04f + 0.08f * 25 / 50)
        expect("Menyusun musik · langkah 3/8", 0.13f + 0.37f * 2 / 8)
        // go = false leaves the synth tool blocked at its last go, so the cancel reaches a job
        // that is still running.
        expect("Menyimpan MP3…", 0.97f, go = false)
        // Only the progress notification has actions, and its "Batalkan" action cancels the job.
        shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
            .single { it.actions != null }.actions.single { it.title == "Batalkan" }.actionIntent.send()
        job { it.state == JobState.CANCELLED }
        // The job's folder goes just after the row says so.
        until { !File(app.cacheDir, "music-job").exists() }
        assertTrue(MusicStore.songs(app).isEmpty())
    }

    @Test
    fun aToolKilledBySystemFailsTheJobWithItsCause() {
        aceStepFiles(MusicAssets.dir(app))
        // Exit status 137 is 128 + 9, which the shell reports for a process ended by SIGKILL.
        tool("libacestep_lm.so", "exit 137")
        MusicService.start(app, SongRequest("", "pop", "", 10, "id"))
        // The error names the system kill as its cause, and a failure notification follows.
        assertTrue(job { it.state == JobState.FAILED }.error!!.startsWith("Proses dihentikan sistem (RAM habis?)"))
        notification("Gagal membuat lagu")
    }
}
