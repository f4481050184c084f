/*
 * Checks that resources and manifest entries the app depends on resolve at run time: the app name,
 * the theme found by its dotted name, fonts and drawables, the single launcher activity, and
 * FileProvider URIs for four app folders.
 */
package com.calteto.arka.launcher

import android.content.Context
import android.content.Intent
import androidx.core.content.FileProvider
import androidx.core.content.res.ResourcesCompat
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ResourcesTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun resourcePackageMatchesTheHandWrittenR() {
        val res = ctx.resources
        assertEquals("ARKA", ctx.getString(R.string.app_name))
        // A lookup by dotted name must return the same id as the R field.
        assertEquals(R.style.Theme_ArkaHome_Glass, res.getIdentifier("Theme.ArkaHome.Glass", "style", ctx.packageName))
        listOf(R.font.inter, R.font.jetbrains_mono_regular, R.font.jetbrains_mono_medium, R.font.jetbrains_mono_bold)
            .forEach { assertNotNull(ResourcesCompat.getFont(ctx, it)) }
        listOf(R.drawable.ic_launcher_background, R.drawable.ic_launcher_foreground, R.drawable.ic_stat_music, R.mipmap.ic_launcher)
            .forEach { assertNotNull(ctx.getDrawable(it)) }
        val launcher = ctx.packageManager.queryIntentActivities(
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(ctx.packageName), 0,
        )
        // packageName is the fixed field at the end of the class, not ctx.packageName.
        assertEquals("$packageName.HomeActivity", launcher.single().activityInfo.name)
    }

    @Test
    fun fileProviderSharesTheAppFolders() {
        // Each folder is created and given a file; its URI must use the "<package>.files"
        // authority with the folder name as the first path segment.
        for (dir in listOf(File(ctx.filesDir, "studio"), File(ctx.filesDir, "music"), File(ctx.cacheDir, "share"), File(ctx.cacheDir, "camera"))) {
            val f = File(dir.apply { mkdirs() }, "a.png").apply { writeText("x") }
            assertEquals("content://$packageName.files/${dir.name}/a.png", FileProvider.getUriForFile(ctx, "$packageName.files", f).toString())
        }
    }

    /**
     * The package expected in activity names and the FileProvider authority, kept apart from the
     * context's own package name.
     */
    private val packageName = "com.calteto.arka.launcher"
}
