/*
 * Exercises the Prompt Lab screen through Compose semantics under Robolectric. One test searches,
 * fills and runs a template against an installed model. The other writes, edits, duplicates,
 * deletes and restores templates. click, see and field find nodes by text, content description or
 * editability. see waits up to 20 seconds because replies and loaded state arrive after the first
 * frame. The view-model factory is forgotten before and after each test, so the activity's
 * view-models are made with this test's application and its files.
 */
package com.calteto.arka.launcher.miniapps.promptlab

import android.app.Application
import android.content.ClipboardManager
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.calteto.arka.installModel
import com.calteto.arka.launcher.miniapps.reader.forgetViewModelFactory
import com.calteto.arka.launcher.ui.HomeTheme
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class PromptLabTest {
    private val app: Application = ApplicationProvider.getApplicationContext()

    @get:Rule
    val compose = createAndroidComposeRule<ComponentActivity>()

    @Before
    @After
    fun forget() = forgetViewModelFactory()

    /**
     * Matches text or content description, so icon buttons are reached by their label. It then
     * runs the OnClick action on the first match.
     */
    private fun click(t: String) = compose.onAllNodes(hasText(t) or hasContentDescription(t)).onFirst().performSemanticsAction(SemanticsActions.OnClick)
    private fun see(t: String) = compose.waitUntilAtLeastOneExists(hasText(t, substring = true), 20_000)
    /**
     * Indexes count only editable fields on the screen shown, so field(0) is the search box on the
     * list but the first input on a template's form.
     */
    private fun field(i: Int) = compose.onAllNodes(hasSetTextAction())[i]

    @Test
    fun aTemplateIsFoundFilledRunAndStreamedThenListedFirstWithItsChoiceRemembered() {
        // The installed rule answers any prompt ending in "ke bahasa Jepang." with the fixed reply
        // checked below.
        installModel(app, "ke bahasa Jepang. => Konnichiwa, minna-san.")
        compose.setContent { HomeTheme { PromptLabScreen(onBack = {}) } }
        see("Offline ·")
        val vm = ViewModelProvider(compose.activity)[PromptLabViewModel::class.java]
        field(0).performTextInput("terjemah")
        // The search narrows the list, so the summary template drops out.
        compose.onNodeWithText("Ringkas teks").assertDoesNotExist()
        click("Terjemahkan")
        click("Jepang")
        field(0).performTextInput("Halo semuanya.")
        click("Jalankan")
        // Waits for the run to finish before looking for the streamed reply and the first-token
        // timing.
        compose.waitUntil(10_000) { !vm.state.value.running }
        see("Konnichiwa, minna-san.")
        see("Token pertama")
        click("Salin")
        assertEquals("Konnichiwa, minna-san.", app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text)

        click("Kembali")
        field(0).performTextClearance()
        // Once the search is cleared, the template just run is listed first.
        assertEquals("Terjemahkan", vm.state.value.shown.first().title)
        click("Terjemahkan")
        // The chosen option is restored on reopening, but the text value is not: "teks" comes back
        // empty.
        compose.onNodeWithText("Jepang").assertIsSelected()
        assertEquals("", vm.state.value.values["teks"].orEmpty())
    }

    @Test
    fun aTemplateIsWrittenWithItsFieldsThenDuplicatedDeletedAndTheExamplesRestored() {
        compose.setContent { HomeTheme { PromptLabScreen(onBack = {}) } }
        // No model is installed, and editing templates still works without one.
        see("Model belum diunduh")
        click("Template baru")
        click("Bantuan")
        see("jadi pilihan formal / santai")
        field(0).performTextInput("Sapa")
        // field(2) is the template body. Each placeholder becomes a field, and the one with
        // options becomes a choice with its two values.
        field(2).performTextInput("Sapa {{nama_tamu}} dengan nada {{nada:ramah|tegas}}.")
        see("ISIAN · NAMA_TAMU")
        click("Paragraf")
        click("Simpan")
        see("Nama tamu")
        // A choice starts with its first option selected.
        compose.onNodeWithText("ramah").assertIsSelected()

        click("Ubah template")
        // Editing the title and then discarding keeps the saved "Sapa", so "Nama tamu" shows
        // again.
        field(0).performTextInput(" tamu")
        click("Kembali")
        see("Buang perubahan?")
        click("Buang")
        see("Nama tamu")
        click("Kembali")
        click("Duplikat Sapa")
        see("Sapa (salinan)")
        // The first click asks for confirmation, and the second "Hapus" confirms it.
        click("Hapus Ringkas teks")
        click("Hapus")
        compose.onNodeWithText("Ringkas teks").assertDoesNotExist()
        click("Pulihkan contoh")
        see("Ringkas teks")
        val vm = ViewModelProvider(compose.activity)[PromptLabViewModel::class.java]
        assertEquals(ParamType.PARAGRAPH, vm.state.value.templates.first { it.title == "Sapa" }.params.first().type)
        // The stored templates equal the in-memory list, so every change above was written to
        // TemplateStore.
        assertEquals(vm.state.value.templates, TemplateStore(app).load())
    }
}
