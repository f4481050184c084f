/*
 * Compose tests for MoneyScreen under a scripted model. Typed notes become drafts that are saved
 * against a budget, queried, deleted and exported to CSV, and a receipt photo becomes a draft
 * before tips are requested. screen installs the script, calls forgetViewModelFactory, composes
 * the screen and keeps its MoneyViewModel in model, then waits for the "Offline ·" status. The
 * helpers tap through semantics actions and wait on substring text for up to 20 seconds.
 */
package com.calteto.arka.launcher.miniapps.money

import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.test.core.app.ApplicationProvider
import com.calteto.arka.installModel
import com.calteto.arka.launcher.miniapps.reader.forgetViewModelFactory
import com.calteto.arka.launcher.ui.HomeTheme
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MoneyTest {
    @get:Rule
    val compose = createAndroidComposeRule<ComponentActivity>()
    private val app: Application = ApplicationProvider.getApplicationContext()
    private lateinit var model: MoneyViewModel

    @Before
    fun screen() {
        // The receipt reply is JSON with two items, 18000 and 12000, whose total is 30000.
        installModel(
            app,
            """
            transaksi "Servis laptop" => belanja
            Ini foto struk belanja => {"toko":"Indomaret","tanggal":"","item":[{"nama":"Susu","harga":18000},{"nama":"Roti","harga":12000}],"total":30000}
            saran hemat => - Kurangi jajan kopi di luar.
            """.trimIndent(),
        )
        forgetViewModelFactory()
        // Kept so the receipt test can call receipt directly.
        compose.setContent { HomeTheme { MoneyScreen(onBack = {}, viewModel<MoneyViewModel>().also { model = it }) } }
        waitFor("Offline ·")
    }

    private fun waitFor(text: String) =
        compose.waitUntil(20_000) { compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    private fun click(text: String) = compose.onNodeWithText(text).performSemanticsAction(SemanticsActions.OnClick)

    /** Types into the last text field: the dialog's when one is open, else the note field. */
    private fun type(text: String) = compose.onAllNodes(hasSetTextAction()).onLast().performTextInput(text)

    /**
     * Types a note into the note field and submits it with the Catat button.
     */
    private fun write(note: String) {
        type(note)
        compose.onNodeWithContentDescription("Catat").performSemanticsAction(SemanticsActions.OnClick)
    }

    @Test
    fun typedSpendingIsDraftedSavedNearItsBudgetAskedAboutDeletedAndShared() {
        // Sets a food budget of 30rb, which shows as 0% used before anything is saved.
        click("Makan & Minum")
        type("30rb")
        click("Simpan")
        waitFor("Makan & Minum · 0% dari Rp30 rb")

        write("makan bakso 25rb, servis laptop 300rb")
        waitFor("Servis laptop · Belanja")
        click("Simpan semua")
        // 25,000 + 300,000 = 325,000 spent in total, and 25,000 / 30,000 ≈ 83% of the food budget.
        waitFor("Tersimpan 2 catatan · keluar Rp325.000. Makan & Minum sudah 83% anggaran.")
        // Sorted by category so the check does not depend on the order of saving.
        assertEquals(listOf("belanja" to 300_000L, "makan" to 25_000L), MoneyStore(app).load().map { it.category to it.amount }.sortedBy { it.first })

        write("berapa pengeluaran makan bulan ini?")
        // Only the single 25,000 food note counts toward this month's food spending.
        waitFor("Rp25.000 dari 1 catatan.")

        // Matches the saved entry's clickable row; the note is stored with a capital M.
        compose.onNode(hasText("Makan bakso", substring = true) and hasClickAction()).performSemanticsAction(SemanticsActions.OnClick)
        click("Hapus")
        waitFor("Catatan dihapus.")
        assertEquals(listOf("Servis laptop"), MoneyStore(app).load().map { it.note })

        compose.onNodeWithContentDescription("Ekspor CSV").performSemanticsAction(SemanticsActions.OnClick)
        compose.waitUntil(20_000) { shadowOf(compose.activity).peekNextStartedActivity() != null }
        val shared = shadowOf(compose.activity).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        val csv = app.contentResolver.openInputStream(shared.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!)!!.reader().readText()
        // Amounts are exported as plain numbers and categories by their label. Only the laptop
        // note is left to end the file.
        assertTrue(csv, csv.startsWith("tanggal,jenis,kategori,catatan,jumlah\n") && csv.endsWith(",keluar,Belanja,Servis laptop,300000\n"))
    }

    @Test
    fun aReceiptPhotoBecomesADraftAndTipsComeFromTheModel() {
        val photo = File(app.cacheDir, "struk.png")
        // A blank 40×60 PNG is enough, because the scripted reply supplies the receipt contents.
        photo.outputStream().use { Bitmap.createBitmap(40, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        // receipt is called on the UI thread.
        compose.runOnUiThread { model.receipt(Uri.fromFile(photo)) }
        waitFor("STRUK INDOMARET")
        compose.onNodeWithText("Rp18.000").assertExists()
        waitFor("Indomaret · Belanja")
        click("Simpan semua")
        // The whole receipt is saved as one note for its 30,000 total, not one note per item.
        waitFor("Tersimpan 1 catatan · keluar Rp30.000.")

        click("Saran hemat")
        waitFor("Kurangi jajan kopi di luar.")
    }
}
