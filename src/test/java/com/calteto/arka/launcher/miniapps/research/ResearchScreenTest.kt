/*
 * Opens a research record saved in ResearchStore on ResearchScreen, under Robolectric. It checks
 * the numeric summary, the source and finding marks, opening a source, and the copied report. A
 * suggestion then starts a new research that stops on the missing model, and the record is deleted
 * from both screen and store.
 */
package com.calteto.arka.launcher.miniapps.research

import android.content.ClipboardManager
import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.calteto.arka.launcher.miniapps.reader.forgetViewModelFactory
import com.calteto.arka.launcher.ui.HomeTheme
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ResearchScreenTest {
    @get:Rule
    val compose = createAndroidComposeRule<ComponentActivity>()

    /**
     * A source with a value is USEFUL, and one without is FAILED.
     */
    private fun source(n: Int, value: Double?) = Source(n, "https://s$n.id/harga", "s$n.id", "media", "Harga $n", "",
        if (value != null) SrcState.USEFUL else SrcState.FAILED, "Catatan $n.", value = value, cond = "sesuai")

    @Test
    fun aSavedResearchShowsItsResultOpensSourcesCopiesTheReportSuggestsAndIsDeleted() {
        forgetViewModelFactory()
        // The three values 14,000, 15,000 and 16,000 come from three useful sources, and the
        // fourth failed.
        val r = Research(
            "r1", "Harga beras premium", false, 1L, listOf("harga beras"), "Google", numeric = true, rupiah = true, unit = "Rp",
            sources = listOf(source(1, 14_000.0), source(2, 15_000.0), source(3, 16_000.0), source(4, null)),
            summary = "Sekitar Rp15.000 per kg [1].", suggestions = listOf("Harga beras medium?"),
            findings = listOf(Finding("Harga stabil", "Kuat", listOf(1, 2), listOf(3))),
        )
        // The record is saved before setContent, so the first load lists it.
        ResearchStore(compose.activity).save(r)
        compose.setContent { HomeTheme { ResearchScreen(onBack = {}) } }
        compose.onNodeWithText("Harga beras premium").performScrollTo().performClick()
        // The median of the three values is 15,000, and 3 of 4 sources are useful. The finding
        // marks source 3 with ✕ as against it.
        listOf("MEDIAN", "median 15.000", "s.d. 16.000", "Tinggi", "SUMBER · 3/4 berguna", "gagal", "KUAT", "✕ [3] s3.id")
            .forEach { compose.onNodeWithText(it).assertExists() }

        // Source 1 supports the finding, so it shows ✓, and tapping it opens its URL in a VIEW
        // intent.
        compose.onNodeWithText("✓ [1] s1.id").performScrollTo().performClick()
        val view = shadowOf(compose.activity).nextStartedActivity
        assertEquals(listOf(Intent.ACTION_VIEW, "https://s1.id/harga"), listOf(view.action, view.dataString))
        compose.onNodeWithText("Salin").performScrollTo().performClick()
        val clip = compose.activity.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text
        // The report holds the title, the summary and a line with the median, range and count. It
        // lists only the useful sources' URLs, so the failed [4] is left out.
        assertEquals("Harga beras premium\n\nSekitar Rp15.000 per kg [1].\n\nMedian 15.000 · rentang 14.000–16.000 (3 sumber)\n\n" +
            "[1] https://s1.id/harga\n[2] https://s2.id/harga\n[3] https://s3.id/harga", clip)

        // A suggestion starts a new research (here without a model, so it ends in the code's message).
        compose.onNodeWithText("Harga beras medium?").performScrollTo().performClick()
        // No model is installed, so the new research ends on the download message.
        compose.waitUntil { compose.onAllNodesWithText("Model belum diunduh. Buka ARKA sekali untuk mengunduhnya.").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("Kembali").performClick()
        compose.onNodeWithContentDescription("Hapus").performScrollTo().performClick()
        // The second "Hapus" confirms the deletion, which empties both the list and the store.
        compose.onNodeWithText("Hapus").performClick()
        compose.onNodeWithText("RISET SEBELUMNYA").assertDoesNotExist()
        assertEquals(emptyList<Research>(), ResearchStore(compose.activity).list())
    }
}
