/*
 * Checks AppRepository against apps that installApp places in PackageManager and LauncherApps. It
 * covers the list loadApps returns, the icons icon draws in each style, the rules categorize
 * applies, and the launch-based suggestions. Each test builds its own repository on the
 * Robolectric application context. The last test also writes launch stats straight into the "home"
 * shared preferences and expects suggestions to read them on its next call. Launches must be
 * recorded before suggestions is asked.
 */
package com.calteto.arka.launcher

import android.content.Context
import android.content.pm.ApplicationInfo
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.core.graphics.drawable.toBitmap
import androidx.test.core.app.ApplicationProvider
import com.calteto.arka.launcher.AppCategory.BELANJA
import com.calteto.arka.launcher.AppCategory.HIBURAN
import com.calteto.arka.launcher.AppCategory.KEUANGAN
import com.calteto.arka.launcher.AppCategory.LAINNYA
import com.calteto.arka.launcher.AppCategory.PRODUKTIF
import com.calteto.arka.launcher.AppCategory.SOSIAL
import com.calteto.arka.launcher.AppCategory.UTILITAS
import java.time.LocalTime
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Runs under Robolectric with SystemLauncherApps in place of LauncherApps, so the repository's
 * resolve and start calls go through the activities that installApp registers.
 */
@RunWith(RobolectricTestRunner::class)
// LauncherActivityInfo measures its label: without native graphics every label reads blank (the package name).
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [SystemLauncherApps::class])
class AppRepositoryTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun loadsLaunchableAppsSortedWithoutItself() {
        installApp(ctx, "com.whatsapp", "WhatsApp")
        installApp(ctx, "com.bca.mobile", "BCA mobile")
        installApp(ctx, "org.contoh.alat", "alat", system = true)
        // The launcher's own package is installed too, and loadApps must leave it out, so only
        // three entries come back.
        installApp(ctx, ctx.packageName, "ARKA")
        val apps = AppRepository(ctx).loadApps()
        // This order only holds for a case-insensitive comparison, because by code point 'B' sorts
        // before 'a' and "BCA mobile" would come first.
        assertEquals(listOf("alat", "BCA mobile", "WhatsApp"), apps.map { it.label })
        // The system app whose name matches no keyword list and has no Android category falls to
        // LAINNYA.
        assertEquals(listOf(LAINNYA, KEUANGAN, SOSIAL), apps.map { it.category })
        // isSystem follows the FLAG_SYSTEM bit that installApp sets when system is true.
        assertEquals(listOf(true, false, false), apps.map { it.isSystem })
    }

    @Test
    fun iconsAreTheAppsOwnAsOriginalAndRenderedAsOrbital() {
        installApp(ctx, "id.dana", "DANA")
        val repo = AppRepository(ctx)
        val dana = repo.loadApps().single()
        // The default style is the orbital one, so the centre pixel of a 48-pixel render is read
        // before the style changes.
        val orbital = repo.icon(dana, 48)!!.asAndroidBitmap().getPixel(24, 24)
        // The style is set on the repository, so it changes what later icon calls on the same
        // instance return.
        repo.setIconStyle(IconStyle.ORIGINAL)
        val original = repo.icon(dana, 48)!!.asAndroidBitmap().getPixel(24, 24)
        // installApp's icon is a solid disc, so the ORIGINAL render must equal the PackageManager
        // icon scaled to the same 48x48 at the centre pixel.
        assertEquals(ctx.packageManager.getApplicationIcon("id.dana").toBitmap(48, 48).getPixel(24, 24), original)
        assertNotEquals(original, orbital)
    }

    @Test
    fun categoriesTakeTheFirstKeywordListThenTheAndroidCategory() {
        // -1 is ApplicationInfo.CATEGORY_UNDEFINED, so the cases without an android argument test
        // the keyword lists alone.
        fun cat(pkg: String, label: String, android: Int = -1) = AppRepository.categorize(pkg, label, android)
        // Keywords win over the Android category, and the first matching list wins: "DANA Shop"
        // comes out KEUANGAN, not BELANJA. "Zzz" matches no keyword, so its result comes from
        // CATEGORY_GAME, CATEGORY_MAPS or CATEGORY_SOCIAL, and from LAINNYA when the category is
        // undefined.
        assertEquals(
            listOf(UTILITAS, PRODUKTIF, KEUANGAN, BELANJA, HIBURAN, HIBURAN, UTILITAS, SOSIAL, LAINNYA),
            listOf(
                cat("com.android.chrome", "Chrome"), cat("com.google.android.gm", "Gmail"), cat("id.dana", "DANA Shop"),
                cat("com.tokopedia.tkpd", "Tokopedia"), cat("com.spotify.music", "Spotify"),
                cat("a.b", "Zzz", ApplicationInfo.CATEGORY_GAME), cat("a.b", "Zzz", ApplicationInfo.CATEGORY_MAPS),
                cat("a.b", "Zzz", ApplicationInfo.CATEGORY_SOCIAL), cat("a.b", "Zzz"),
            ),
        )
    }

    @Test
    fun launchesFeedSuggestionsNearTheHour() {
        installApp(ctx, "a.satu", "Satu")
        installApp(ctx, "b.dua", "Dua")
        installApp(ctx, "c.tiga", "Tiga")
        installApp(ctx, "d.empat", "Empat")
        val repo = AppRepository(ctx)
        val (empat, dua, satu, tiga) = repo.loadApps()
        // Two launches of tiga and one of dua give suggestions that keep only launched apps,
        // most-launched first; empat and satu never launched and are left out.
        repo.launch(tiga)
        repo.launch(tiga)
        repo.launch(dua)
        assertEquals(listOf(tiga, dua), repo.suggestions(listOf(empat, dua, satu, tiga)))

        // Counted on a 24-hour circle: an hour away weighs half of this hour, farther only adds 0.2 a launch.
        val h = LocalTime.now().hour
        // The stats object maps each app key to hours given as text, each holding a launch count.
        // Writing it replaces the launches recorded above, which is why tiga drops out of the
        // expected list below.
        val stats = JSONObject()
            .put(satu.key, JSONObject().put("${(h + 23) % 24}", 2))
            .put(dua.key, JSONObject().put("$h", 1))
            .put(empat.key, JSONObject().put("${(h + 5) % 24}", 9))
        // commit writes synchronously, so the next suggestions call already sees the new stats.
        ctx.getSharedPreferences("home", Context.MODE_PRIVATE).edit().putString("stats", stats.toString()).commit()
        // Nine launches five hours away rank below two launches an hour ago and one launch in this
        // hour.
        assertEquals(listOf(satu, dua, empat), repo.suggestions(listOf(empat, dua, satu, tiga)))
    }
}
