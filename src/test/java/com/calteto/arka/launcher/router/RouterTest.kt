package com.calteto.arka.launcher.router

import android.app.Application
import android.content.ComponentName
import android.os.Looper.getMainLooper
import androidx.test.core.app.ApplicationProvider
import com.calteto.arka.launcher.miniapps.MiniApp
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.RandomAccessFile
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class RouterTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val service = Robolectric.buildService(RouterService::class.java).create()
    private val routed = mutableListOf<Triple<String, String, Float>>()
    private val client = RouterClient(app) { q, key, confidence, _ -> routed += Triple(q, key, confidence) }

    /** The system's part: binding RouterService reaches this instance. */
    @Before
    fun bindToTheService() = shadowOf(app)
        .setComponentNameAndServiceForBindService(ComponentName(app, RouterService::class.java), service.get().onBind(null))

    @After
    fun end() {
        client.release()
        service.destroy()
        shadowOf(getMainLooper()).idle()
    }

    private fun installModel() =
        RandomAccessFile(Router.ASSETS.file(app, "laya_s256.task"), "rw").use { it.setLength(Router.ASSETS.totalBytes) }

    @Test
    fun routesAQueryThroughTheServiceAndUnbindsAfterAMinuteIdle() {
        installModel()
        client.route("tolong ringkas artikel ini untuk saya")
        val deadline = System.currentTimeMillis() + 10_000
        while (routed.isEmpty() && System.currentTimeMillis() < deadline) {
            shadowOf(getMainLooper()).idle()
            Thread.sleep(20)
        }
        val (query, key, confidence) = routed.single()
        assertEquals("tolong ringkas artikel ini untuk saya", query)
        assertEquals(MiniApp.READER, Router.destination(key))
        assertTrue(confidence >= Router.MIN_CONFIDENCE)
        assertEquals(1, shadowOf(app).boundServiceConnections.size)
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(60))
        assertTrue(shadowOf(app).boundServiceConnections.isEmpty())
    }

    @Test
    fun withoutTheModelOrThreeWordsNothingIsBound() {
        client.route("tolong ringkas artikel ini untuk saya")
        installModel()
        client.route("ringkas artikel")
        assertTrue(shadowOf(app).boundServiceConnections.isEmpty())
    }

    @Test
    fun worthRoutingAndDestination() {
        assertTrue(Router.worthRouting("  buka kamera dong  "))
        assertFalse(Router.worthRouting(" buka   kamera "))
        assertFalse(Router.worthRouting(""))
        assertFalse(Router.worthRouting("a b " + "c".repeat(297)))
        assertEquals(MiniApp.MUSIC, Router.destination("music"))
        assertNull(Router.destination("chat"))
        assertNull(Router.destination("unknown"))
    }
}
