/*
 * Runs the reader screen end to end with a model that answers from READER_RULES. Text handed in as
 * shared text is summarised, then questioned and read aloud. Afterwards it is shared from history
 * and deleted. The text is about 5,700 characters over two paragraphs, long enough to be
 * summarised in the two parts that the rules' part prompts answer.
 */
package com.calteto.arka.launcher.miniapps.reader

import android.app.Application
import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import com.calteto.arka.installModel
import com.calteto.arka.launcher.ui.HomeTheme
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ReaderScreenTest {
    private val app: Application = ApplicationProvider.getApplicationContext()

    @get:Rule
    val compose = createAndroidComposeRule<ComponentActivity>()

    @Before
    @After
    fun forget() = forgetViewModelFactory()

    @Test
    fun theScreenSummarisesASharedTextAnswersReadsAloudSharesAndDeletes() {
        installModel(app, READER_RULES)
        val text = "Gamelan adalah musik Jawa. " + (1..2).joinToString("\n\n") { "Bunyinya berlapis. ".repeat(150) }
        var shared: String? = text
        compose.setContent { HomeTheme { ReaderScreen(onBack = {}, sharedText = shared, onSharedConsumed = { shared = null }) } }
        // The rules' final reply has six points, and the result header counts five.
        compose.waitUntil(20_000) { compose.onAllNodes(hasText("RINGKASAN · 5 POIN")).fetchSemanticsNodes().isNotEmpty() }
        assertEquals(null, shared)
        compose.onNodeWithText("Apa inti utamanya?").performClick()
        compose.waitUntil(20_000) { compose.onAllNodes(hasText("Intinya gamelan mendunia.")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("Bacakan").performClick()
        // No Supertonic voice is installed, so reading aloud reports that instead of speaking.
        compose.onNodeWithText("Suara Supertonic belum terpasang", substring = true).assertExists()

        compose.onNodeWithContentDescription("Kembali").performClick()
        compose.onNodeWithText("RIWAYAT · 1").assertExists()
        // The menu is scrolled into view first, since the history row may sit off screen.
        compose.onNodeWithContentDescription("Menu").performScrollTo().performClick()
        compose.onNodeWithText("Bagikan ringkasan").performClick()
        // Sharing starts a chooser, and its inner intent carries the title, a blank line and one
        // bullet per point.
        val send = shadowOf(compose.activity).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("Gamelan adalah musik Jawa.\n\n• Satu\n• Dua\n• Tiga\n• Empat\n• Lima", send.getStringExtra(Intent.EXTRA_TEXT))
        compose.onNodeWithContentDescription("Menu").performScrollTo().performClick()
        // The first "Hapus" opens a confirmation, and the second click confirms, leaving the
        // empty-history text.
        compose.onNodeWithText("Hapus").performClick()
        compose.onNodeWithText("Hapus dari riwayat?").assertExists()
        compose.onNodeWithText("Hapus").performClick()
        compose.onNodeWithText("Belum ada bacaan. Tempel teks atau link untuk mulai.").assertExists()
    }
}
