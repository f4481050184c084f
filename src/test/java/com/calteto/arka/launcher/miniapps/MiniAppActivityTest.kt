/*
 * Tests MiniAppActivity started the way MiniApp.open and MiniWidgets.readWith start it. started
 * runs the opener, takes the intent it sent and builds the activity from it; end tears the host
 * down and drains the main looper. The last test writes files and preferences and checks what
 * MiniWidgets.load reports for every mini app.
 */
package com.calteto.arka.launcher.miniapps

import android.app.Application
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.calteto.arka.launcher.miniapps.reader.ReaderViewModel
import com.calteto.arka.launcher.miniapps.reader.forgetViewModelFactory
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.io.File

/** The mini-app host, opened as the launcher opens it ([MiniApp.open], [MiniWidgets.readWith]), and the home's statistics. */
@RunWith(RobolectricTestRunner::class)
class MiniAppActivityTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val app: Application = ApplicationProvider.getApplicationContext()

    @Before
    fun freshViewModelFactory() = forgetViewModelFactory()

    /** The host as the system starts it for the intent that [open] started. */
    private fun started(open: () -> Unit): ActivityController<MiniAppActivity> {
        open()
        // The intent the opener sent becomes the host's launch intent, and setup brings the host
        // up to resumed.
        return Robolectric.buildActivity(MiniAppActivity::class.java, shadowOf(app).nextStartedActivity).setup()
    }

    private fun ActivityController<MiniAppActivity>.end() {
        pause().stop().destroy()
        // Idling runs the work posted during destroy before the next test.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun anAppOpensByItsIdAndAnotherAppReplacesItWithFreshViewModels() {
        val host = started { MiniApp.READER.open(app) }
        compose.onNodeWithText("Baca & Ringkas").assertExists()
        // The reader's view model is kept so it can be compared after the switch.
        val reader = ViewModelProvider(host.get())[ReaderViewModel::class.java]
        MiniApp.AGENDA.open(app)
        // newIntent delivers the agenda intent to the same host instead of building a new one.
        host.newIntent(shadowOf(app).nextStartedActivity)
        compose.onNodeWithText("Baca & Ringkas").assertDoesNotExist()
        // A different instance shows that switching apps drops the old app's view models.
        assertNotSame(reader, ViewModelProvider(host.get())[ReaderViewModel::class.java])
        // The system recreates the host (a rotation) with its intent, which now names the agenda.
        assertEquals(MiniApp.AGENDA.id, host.get().intent.getStringExtra(MiniAppActivity.EXTRA_APP))
        host.end()
    }

    @Test
    fun anUnknownIdFinishes() {
        val host = Robolectric.buildActivity(
            MiniAppActivity::class.java,
            Intent(app, MiniAppActivity::class.java).putExtra(MiniAppActivity.EXTRA_APP, "tidak_ada"),
        ).create()
        assertTrue(host.get().isFinishing)
        host.end()
    }

    @Test
    fun sharedTextOpensTheReaderWithItsFirst200000Characters() {
        // One character over the limit is shared, and the reader must report exactly 200000.
        val host = started { MiniWidgets.readWith(app, "a".repeat(200_001)) }
        compose.onNodeWithText("200000 karakter", substring = true).assertExists()
        host.end()
    }

    @Test
    fun homeStatisticsReadEachAppsFilesAndABrokenFileLeavesItsAppEmpty() {
        // One skill folder with a SKILL.md gives SKILLS a count of 1 and that skill's name.
        File(app.filesDir, "skills/ringkas/SKILL.md").apply { parentFile!!.mkdirs() }.writeText("# Ringkas")
        // The stored language JA shows as the detail "Indonesia ⇄ Jepang".
        app.getSharedPreferences("juru_bahasa", 0).edit().putString("lang", "JA").commit()
        // The templates JSON is cut off, so PROMPT_LAB gets an empty MiniInfo while the others
        // still load.
        File(app.filesDir, "arka/prompt_templates.json").apply { parentFile!!.mkdirs() }.writeText("""[{"title": "Surat""")
        val info = MiniWidgets.load(app)
        // Every mini app gets an entry, even those with no data on disk.
        assertEquals(MiniApp.entries.toSet(), info.keys)
        assertEquals(MiniInfo(1, "ringkas"), info[MiniApp.SKILLS])
        assertEquals(MiniInfo(detail = "Indonesia ⇄ Jepang"), info[MiniApp.TRANSLATOR])
        assertEquals(MiniInfo(), info[MiniApp.PROMPT_LAB])
    }
}
