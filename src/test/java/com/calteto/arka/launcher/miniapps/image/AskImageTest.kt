/*
 * Drives AskImageScreen end to end: an image is picked through a faked picker result, then asked
 * about with a preset action, a typed question and a long answer that is stopped, and finally
 * copied, zoomed and cleared. A scripted model supplies every reply. The test reads the view
 * model's qa list through the activity's ViewModelProvider, so it can check the recorded answers
 * directly. Graphics run in NATIVE mode so that drawing the content view into a bitmap yields real
 * pixels for the zoom check.
 */
package com.calteto.arka.launcher.miniapps.image

import android.app.Activity
import android.app.Application
import android.content.ClipboardManager
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.doubleClick
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.calteto.arka.installModel
import com.calteto.arka.launcher.miniapps.cutout.photo
import com.calteto.arka.launcher.miniapps.reader.forgetViewModelFactory
import com.calteto.arka.launcher.ui.HomeTheme
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AskImageTest {
    private val app: Application = ApplicationProvider.getApplicationContext()

    @get:Rule
    val compose = createAndroidComposeRule<ComponentActivity>()

    @get:Rule
    val dir = TemporaryFolder()

    @Before
    @After
    fun forget() = forgetViewModelFactory()

    /**
     * Matches on text or content description so that icon buttons work too, and fires the
     * semantics OnClick action on the first match instead of a touch.
     */
    private fun click(t: String) = compose.onAllNodes(hasText(t) or hasContentDescription(t)).onFirst().performSemanticsAction(SemanticsActions.OnClick)
    /**
     * Substring match, waiting up to 20 seconds.
     */
    private fun see(t: String) = compose.waitUntilAtLeastOneExists(hasText(t, substring = true), 20_000)

    @Test
    fun aPickedImageIsAskedAboutByVisionStoppedCopiedZoomedAndCleared() {
        // The 300 repeats of "kata " make the third answer long enough to be stopped midway. The
        // reply for the typed question comes from the <image> line.
        installModel(app, "Tuliskan semua teks => Tertulis: DIJUAL.\nJelaskan apa => ${"kata ".repeat(300)}\n<image> => Ada kotak merah dan lingkaran biru.")
        compose.setContent { HomeTheme { AskImageScreen(onBack = {}) } }
        // Waits for the screen's status text before the view model is read or the picker is used.
        see("visi CPU")
        val vm = ViewModelProvider(compose.activity)[AskImageViewModel::class.java]
        click("Pilih gambar")
        shadowOf(compose.activity).run {
            // photo writes a test image into the temporary folder, and its URI comes back as the
            // picker's result.
            receiveResult(nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(photo(dir.root)))
        }
        compose.waitUntilAtLeastOneExists(hasContentDescription("Gambar"), 20_000)
        click("Baca teks")
        // Each answer is awaited through the qa count before the next question is sent, so the
        // entries stay in order.
        compose.waitUntil(10_000) { vm.state.value.qa.size == 1 }
        compose.onNode(hasSetTextAction()).performTextInput("Apa warnanya?")
        click("Tanya")
        compose.waitUntil(10_000) { vm.state.value.qa.size == 2 }
        click("Apa ini?")
        // Waits only until the stream has begun, so Hentikan is pressed while the answer is still
        // running.
        see("kata kata")
        click("Hentikan")
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("Hentikan")).fetchSemanticsNodes().isEmpty() }
        // Only two entries are expected, so the stopped answer must not be recorded.
        assertEquals(
            listOf(ImageQA("Baca teks", "Tertulis: DIJUAL."), ImageQA("Apa warnanya?", "Ada kotak merah dan lingkaran biru.")),
            vm.state.value.qa,
        )
        click("Salin")
        assertEquals("Tertulis: DIJUAL.", app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text)

        val image = compose.onNodeWithContentDescription("Gambar")
        // Left of the red box at 1x, inside it at 2.5x around the centre.
        val pixel = {
            val b = image.fetchSemanticsNode().boundsInRoot
            val view = compose.activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0)
            Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).apply { view.draw(Canvas(this)) }
                .getPixel((b.left + b.width / 20).toInt(), b.center.y.toInt())
        }
        val before = pixel()
        // A double tap zooms about the centre, which moves the red box under the sampled point.
        image.performTouchInput { doubleClick(center) }
        compose.waitForIdle()
        assertNotEquals(before, pixel())

        // Clearing returns the screen to the picker and empties qa.
        click("Bersihkan")
        see("Pilih gambar")
        assertEquals(emptyList<ImageQA>(), vm.state.value.qa)
    }
}
