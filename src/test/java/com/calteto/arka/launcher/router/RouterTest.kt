/*
 * Tests the search router: its model's download from the launcher settings, and the routing of a
 * typed query through the bound RouterService. `RouterClient` binds to the one service instance
 * built here only when the model file exists and the query is worth routing. It unbinds after a
 * minute with no use, measured on the main looper's clock. `Router.worthRouting` and
 * `Router.destination` are checked directly as pure functions.
 */
package com.calteto.arka.launcher.router

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.os.Looper.getMainLooper
import androidx.lifecycle.ViewModelStore
import androidx.test.core.app.ApplicationProvider
import com.calteto.arka.launcher.Action
import com.calteto.arka.launcher.LauncherViewModel
import com.calteto.arka.launcher.RouterInfo
import com.calteto.arka.launcher.miniapps.MiniApp
import com.calteto.arka.launcher.miniapps.MiniAppActivity
import com.calteto.arka.launcher.miniapps.reader.make
import com.calteto.arka.until
import com.calteto.arka.writeModel
import loopback.HuggingFace
import loopback.Loopback
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowStatFs
import java.io.File
import java.io.RandomAccessFile
import java.time.Duration

/** The router's jobs: its model's download from the settings, and a search routed through the real service and client. */
@RunWith(RobolectricTestRunner::class)
class RouterTest {
    @get:Rule
    val store = TemporaryFolder()
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * Built and created once per test; `bindToTheService` hands its binder to Robolectric, so
     * every bind reaches this instance.
     */
    private val service = Robolectric.buildService(RouterService::class.java).create()
    private val owner = ViewModelStore()
    /**
     * Client whose result callback does nothing; the last test uses it only to see whether a bind
     * happens.
     */
    private val client = RouterClient(app) { _, _, _, _ -> }

    /** The system's part: binding RouterService reaches this instance. */
    @Before
    fun bindToTheService() = shadowOf(app)
        .setComponentNameAndServiceForBindService(ComponentName(app, RouterService::class.java), service.get().onBind(null))

    @After
    fun end() {
        // The client is released before the service is destroyed. Idling the main looper then runs
        // anything those calls posted before the next test.
        owner.clear()
        client.release()
        service.destroy()
        shadowOf(getMainLooper()).idle()
    }

    /**
     * Creates the model file at its full expected length without writing content, which is enough
     * for a check that goes by size.
     */
    private fun installModel() =
        RandomAccessFile(Router.ASSETS.file(app, "laya_s256.task"), "rw").use { it.setLength(Router.ASSETS.totalBytes) }

    @Test
    fun theSettingsDownloadTheModelResumingItsPartAndDeleteIt() {
        Loopback.install()
        HuggingFace.root = store.root
        // Registers 1,000,000 available blocks on "/" so the download has room.
        ShadowStatFs.registerStats("/", 0, 0, 1_000_000)
        writeModel(File(store.root, "litert-community/MediaPipe-DecisionMaker-Laya/laya_s256.task"), "", Router.ASSETS.totalBytes)
        // A paused download left all but the last 100 kB.
        val part = Router.ASSETS.totalBytes - 100_000
        RandomAccessFile(Router.ASSETS.file(app, "laya_s256.task").path + ".part", "rw").use { it.setLength(part) }
        val vm = owner.make<LauncherViewModel>()
        // The view model reports the existing part's length as already downloaded before any
        // transfer starts.
        assertEquals(part, vm.state.value.router.downloadedBytes)
        vm.downloadRouter()
        // The download resumes from the part and finishes at the model's full length.
        until("the router model") { vm.state.value.router.installed }
        assertEquals(Router.ASSETS.totalBytes, Router.ASSETS.file(app, "laya_s256.task").length())
        vm.deleteRouter()
        // After the delete, the router state is a default RouterInfo that keeps only the expected
        // total size.
        assertEquals(RouterInfo(totalBytes = Router.ASSETS.totalBytes), vm.state.value.router)
    }

    @Test
    fun aSearchOfThreeWordsOffersTheRoutedMiniAppFirstAndUnbindsAfterAMinuteIdle() {
        installModel()
        val vm = owner.make<LauncherViewModel>()
        // The trailing space is dropped by the time the query reaches the mini-app.
        vm.search("tolong ringkas artikel ini untuk saya ")
        // The routed suggestion arrives after the service answers, so the test waits until it
        // becomes the first action.
        until("the router's suggestion") { vm.state.value.search.actions.firstOrNull()?.kind == Action.Kind.ROUTE }
        val open = vm.state.value.search.actions.first()
        assertEquals("Buka Baca & Ringkas", open.title)
        // While the query is routed, the client holds exactly one binding to the service.
        assertEquals(1, shadowOf(app).boundServiceConnections.size)
        open.run()
        val reader = shadowOf(app).nextStartedActivity
        assertEquals(MiniAppActivity::class.java.name, reader.component!!.className)
        assertEquals("tolong ringkas artikel ini untuk saya", reader.getStringExtra(Intent.EXTRA_TEXT))
        // A minute on the main looper's clock with no further query makes the client unbind.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(60))
        assertTrue(shadowOf(app).boundServiceConnections.isEmpty())
    }

    @Test
    fun withoutTheModelOrThreeWordsNothingIsBound() {
        // No model file yet, so this three-word query binds nothing. After the install, "ringkas
        // artikel" has only two words and binds nothing either.
        client.route("tolong ringkas artikel ini untuk saya")
        installModel()
        client.route("ringkas artikel")
        assertTrue(shadowOf(app).boundServiceConnections.isEmpty())
    }

    @Test
    fun worthRoutingAndDestination() {
        // Surrounding spaces are ignored, and three words are needed. Runs of spaces do not count
        // as words, so " buka   kamera " has two.
        assertTrue(Router.worthRouting("  buka kamera dong  "))
        assertFalse(Router.worthRouting(" buka   kamera "))
        assertFalse(Router.worthRouting(""))
        // Three words but 301 characters, which is rejected as too long.
        assertFalse(Router.worthRouting("a b " + "c".repeat(297)))
        assertEquals(MiniApp.MUSIC, Router.destination("music"))
        // A known label with no mini-app ("chat") and an unknown label both give null.
        assertNull(Router.destination("chat"))
        assertNull(Router.destination("unknown"))
    }
}
