/*
 * Builds and keeps the launcher's app model: it lists launchable activities across every user
 * profile, renders and caches their icons, and starts, inspects or uninstalls apps through
 * LauncherApps and intents. All state lives in the "home" SharedPreferences: the icon style,
 * per-hour launch counts, and newline-separated key lists for the dock and favorites. Each launch
 * writes to the hour counts, and suggestions() ranks apps from them against the current hour.
 * AppEntry.key (component plus user hash) joins the cache, the stats and the saved lists, so lists
 * passed back in should come from loadApps() for lookups to match.
 */
package com.calteto.arka.launcher

import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.LauncherActivityInfo
import android.content.pm.LauncherApps
import android.content.pm.PackageManager
import android.graphics.Rect
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Process
import android.os.UserHandle
import android.os.UserManager
import android.provider.AlarmClock
import android.provider.MediaStore
import android.provider.Telephony
import android.util.LruCache
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.core.graphics.drawable.toBitmap
import java.time.LocalTime
import kotlin.math.abs
import kotlinx.coroutines.flow.MutableStateFlow
import org.json.JSONObject

class AppRepository(private val context: Context) {

    private val launcherApps = context.getSystemService(LauncherApps::class.java)
    private val pm: PackageManager = context.packageManager
    private val prefs = context.getSharedPreferences("home", Context.MODE_PRIVATE)

    /**
     * Holds up to 320 bitmaps, counted per entry rather than by byte size, because LruCache is
     * built here without a sizeOf override.
     */
    private val iconCache = LruCache<String, ImageBitmap>(320)

    /**
     * A missing or unrecognised stored name makes valueOf throw, so the style falls back to
     * ORBITAL.
     */
    private val iconStyle = MutableStateFlow(
        runCatching { IconStyle.valueOf(prefs.getString("icon_style", "")!!) }
            .getOrDefault(IconStyle.ORBITAL),
    )

    /**
     * Work and other profiles are included through userProfiles, the launcher's own package is
     * dropped, and the sort ignores case so "app" and "App" sort together.
     */
    fun loadApps(): List<AppEntry> {
        val users = context.getSystemService(UserManager::class.java).userProfiles
        return users
            .flatMap { user -> launcherApps.getActivityList(null, user).map { it.toEntry() } }
            .filter { it.packageName != context.packageName }
            .sortedBy { it.label.lowercase() }
    }

    /**
     * The key includes the user hash so the same component in two profiles gets two distinct
     * entries, e.g. "com.x/.Main#<hash>".
     */
    private fun LauncherActivityInfo.toEntry() = AppEntry(
        key = "${componentName.flattenToShortString()}#${user.hashCode()}",
        label = label.toString(),
        packageName = componentName.packageName,
        component = componentName,
        user = user,
        category = categorize(applicationInfo.packageName, label.toString(), applicationInfo.category),
        isSystem = applicationInfo.flags and ApplicationInfo.FLAG_SYSTEM != 0,
    )

    fun getIconStyle(): MutableStateFlow<IconStyle> = iconStyle

    /**
     * Evicting the cache frees bitmaps of the old style; they could not be hit again anyway, since
     * the style name is part of every cache key.
     */
    fun setIconStyle(style: IconStyle) {
        prefs.edit().putString("icon_style", style.name).apply()
        iconCache.evictAll()
        iconStyle.value = style
    }

    fun icon(app: AppEntry, sizePx: Int): ImageBitmap? {
        val style = iconStyle.value
        // Size is part of the key, e.g. "com.x/.Main#0|ORBITAL|144", so the same app drawn at two
        // sizes takes two slots.
        val cacheKey = "${app.key}|${style.name}|$sizePx"
        iconCache.get(cacheKey)?.let { return it }
        return try {
            val info = launcherApps.resolveActivity(
                Intent().setComponent(app.component), app.user,
            ) ?: return null

            // ORIGINAL already gets the work-profile badge from getBadgedIcon; ORBITAL renders the
            // raw icon and adds the badge itself only for profiles other than the current process
            // user.
            val bmp = when (style) {
                IconStyle.ORIGINAL ->
                    info.getBadgedIcon(0).toBitmap(sizePx, sizePx)

                IconStyle.ORBITAL -> {
                    val rendered = OrbitalIcons.render(info.getIcon(0), app.category, sizePx)
                    if (app.user != Process.myUserHandle()) {
                        pm.getUserBadgedIcon(
                            BitmapDrawable(context.resources, rendered), app.user,
                        ).toBitmap(sizePx, sizePx)
                    } else rendered
                }
            }
            // Only successful renders are cached; a failure or unresolved activity returns null
            // uncached, so the next call tries again.
            bmp.asImageBitmap().also { iconCache.put(cacheKey, it) }
        } catch (e: Exception) {
            null
        }
    }

    /**
     * The launch is counted only after startMainActivity returns; if it throws, no stat is
     * recorded.
     */
    fun launch(app: AppEntry, bounds: Rect? = null) {
        launcherApps.startMainActivity(app.component, app.user, bounds, null)
        recordLaunch(app)
    }

    fun openAppInfo(app: AppEntry) {
        launcherApps.startAppDetailsActivity(app.component, app.user, null, null)
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK lets this start the system uninstall screen when context is not an
     * Activity.
     */
    fun uninstall(app: AppEntry) {
        context.startActivity(
            Intent(Intent.ACTION_DELETE, Uri.parse("package:${app.packageName}"))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
    }

    /**
     * Every package add, remove, change and availability event collapses into one onChange call;
     * the caller must keep the returned callback to pass to unregisterCallback.
     */
    fun registerCallback(onChange: () -> Unit): LauncherApps.Callback {
        val cb = object : LauncherApps.Callback() {
            override fun onPackageRemoved(packageName: String, user: UserHandle) = onChange()
            override fun onPackageAdded(packageName: String, user: UserHandle) = onChange()
            override fun onPackageChanged(packageName: String, user: UserHandle) = onChange()
            override fun onPackagesAvailable(packageNames: Array<String>, user: UserHandle, replacing: Boolean) = onChange()
            override fun onPackagesUnavailable(packageNames: Array<String>, user: UserHandle, replacing: Boolean) = onChange()
        }
        launcherApps.registerCallback(cb)
        return cb
    }

    fun unregisterCallback(cb: LauncherApps.Callback) {
        launcherApps.unregisterCallback(cb)
    }

    /**
     * A missing or corrupt "stats" string yields an empty object instead of an exception.
     */
    private fun stats(): JSONObject = runCatching {
        JSONObject(prefs.getString("stats", "{}")!!)
    }.getOrElse { JSONObject() }

    /**
     * Stats are shaped {appKey: {"hour": count}}; this is a read-modify-write of the whole JSON
     * string, so two launches recorded at once can lose a count.
     */
    private fun recordLaunch(app: AppEntry) {
        val root = stats()
        val hours = root.optJSONObject(app.key) ?: JSONObject()
        val h = LocalTime.now().hour.toString()
        hours.put(h, hours.optInt(h) + 1)
        root.put(app.key, hours)
        prefs.edit().putString("stats", root.toString()).apply()
    }

    /**
     * Scores each app from its per-hour launch counts and returns the top n with a score above
     * zero; apps never launched are left out.
     */
    fun suggestions(apps: List<AppEntry>, n: Int = 4): List<AppEntry> {
        val root = stats()
        val hour = LocalTime.now().hour
        return apps
            .map { app ->
                val hours = root.optJSONObject(app.key)
                var score = 0.0
                var total = 0.0
                hours?.keys()?.forEach { key ->
                    val h = key.toInt()
                    val count = hours.optInt(key)
                    total += count
                    // Distance wraps around midnight: hours 23 and 0 give min(23, 1) = 1.
                    val diff = minOf(abs(h - hour), 24 - abs(h - hour))
                    if (diff <= 1) score += count * (if (diff == 0) 3.0 else 1.5)
                }
                // Example at hour 8 with counts {8:5, 9:2, 20:1}: score = 5·3 + 2·1.5 = 18, total
                // = 8, result 18 + 1.6 = 19.6, so overall use still adds weight outside nearby
                // hours.
                app to (score + total * 0.2)
            }
            .filter { it.second > 0 }
            .sortedByDescending { it.second }
            .take(n)
            .map { it.first }
    }

    /**
     * Falls back to the computed defaults only while "favorites" has never been saved; a saved
     * list, even one whose apps are all gone, is used as is.
     */
    fun favorites(apps: List<AppEntry>): List<AppEntry> = keyed(apps, "favorites")
        ?: defaultFavorites(apps)

    /**
     * Unlike favorites, the dock has no computed fallback here; with nothing saved it is empty.
     */
    fun dock(apps: List<AppEntry>): List<AppEntry> = keyed(apps, "dock") ?: emptyList()

    fun setDock(list: List<AppEntry>) {
        prefs.edit().putString("dock", list.joinToString("\n") { it.key }).apply()
    }

    fun resetDock() = prefs.edit().remove("dock").apply()

    fun setFavorites(list: List<AppEntry>) {
        prefs.edit().putString("favorites", list.joinToString("\n") { it.key }).apply()
    }

    /**
     * Returns null only when the preference is absent; saved keys whose app no longer exists are
     * silently dropped, and the saved order is kept.
     */
    private fun keyed(apps: List<AppEntry>, pref: String): List<AppEntry>? {
        val saved = prefs.getString(pref, null) ?: return null
        val keys = saved.split("\n")
        val byKey = apps.associateBy { it.key }
        return keys.mapNotNull { byKey[it] }
    }

    // --- default dock and favorites resolution via implicit intents ---------

    private fun byIntent(apps: List<AppEntry>, intent: Intent): AppEntry? {
        // Prefers the default handler and otherwise takes the first matching activity, reducing
        // either to a package name that is then matched against the listed apps.
        val pkg = pm.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY)
            ?.activityInfo?.packageName
            ?: pm.queryIntentActivities(intent, 0).firstOrNull()?.activityInfo?.packageName
            ?: return null
        // A result owned by the framework package "android" is treated as no match rather than a
        // real app.
        if (pkg == "android") return null
        return apps.firstOrNull { it.packageName == pkg }
    }

    private fun dialer(apps: List<AppEntry>) =
        byIntent(apps, Intent(Intent.ACTION_DIAL))

    private fun sms(apps: List<AppEntry>) =
        Telephony.Sms.getDefaultSmsPackage(context)
            ?.let { pkg -> apps.firstOrNull { it.packageName == pkg } }

    private fun browser(apps: List<AppEntry>) =
        byIntent(apps, Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com")))

    private fun camera(apps: List<AppEntry>) =
        byIntent(apps, Intent(MediaStore.ACTION_IMAGE_CAPTURE))

    /**
     * Only consulted by defaultFavorites, to keep the default favorites from repeating these
     * packages.
     */
    private fun defaultDock(apps: List<AppEntry>): List<AppEntry> =
        listOfNotNull(dialer(apps), sms(apps), browser(apps), camera(apps))
            .distinctBy { it.packageName }
            .take(4)

    /**
     * Seeds favorites with handlers for images, calendar, maps, alarms, contacts and settings,
     * then fills with non-system apps in the order given, dropping dock packages and duplicates
     * and capping at 8.
     */
    private fun defaultFavorites(apps: List<AppEntry>): List<AppEntry> {
        val dockPkgs = defaultDock(apps).map { it.packageName }.toSet()
        val seed = listOfNotNull(
            byIntent(apps, Intent(Intent.ACTION_VIEW).setDataAndType(
                Uri.parse("content://media/external/images/media"), "image/*")),
            byIntent(apps, Intent(
                Intent.ACTION_VIEW, Uri.parse("content://com.android.calendar/time"))),
            byIntent(apps, Intent(
                Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=monas"))),
            byIntent(apps, Intent(AlarmClock.ACTION_SHOW_ALARMS)),
            byIntent(apps, Intent(
                Intent.ACTION_VIEW, Uri.parse("content://contacts/people"))),
            byIntent(apps, Intent(android.provider.Settings.ACTION_SETTINGS)),
        )
        val fill = apps.filter { !it.isSystem }
        return (seed + fill)
            .filter { it.packageName !in dockPkgs }
            .distinctBy { it.packageName }
            .take(8)
    }

    companion object {
        /**
         * Checked in list order and the first list with a substring match wins, so a category
         * listed twice is tested at two points; e.g. "com.bca.mobile" misses the first two lists
         * and matches "bca" under KEUANGAN.
         */
        private val KEYWORDS: List<Pair<AppCategory, List<String>>> = listOf(
            AppCategory.UTILITAS to listOf(
                "chrome", "browser", "brave", "firefox", "opera", "camera", "kamera",
                "gallery", "photos", "settings", "clock", "deskclock", "calculator",
                "weather", "cuaca",
            ),
            AppCategory.PRODUKTIF to listOf(
                "gmail", "android.gm", "outlook", "calendar", "docs", "drive",
            ),
            AppCategory.KEUANGAN to listOf(
                "bank", "bca", "mandiri", "bri", "bni", "jenius", "dana", "ovo", "gopay",
                "wallet", "pay", "finance", "invest", "bibit", "ajaib", "flip", "saham",
                "crypto", "dompet",
            ),
            AppCategory.BELANJA to listOf(
                "shop", "tokopedia", "lazada", "bukalapak", "blibli", "tiktok.shop",
                "store.app", "olx", "market", "mall", "cart", "zalora", "grabfood", "gofood",
            ),
            AppCategory.SOSIAL to listOf(
                "whatsapp", "telegram", "instagram", "facebook", "twitter", "x.android",
                "jp.naver.line", "discord", "signal", "messenger", "messaging", "mms",
                "sms", "threads", "linkedin", "contacts", "dialer", "phone",
            ),
            AppCategory.HIBURAN to listOf(
                "youtube", "netflix", "spotify", "music", "video", "game", "tiktok",
                "vidio", "disney", "prime", "podcast", "player", "joox", "anime",
                "comic", "webtoon",
            ),
            AppCategory.PRODUKTIF to listOf(
                "docs", "sheets", "slides", "office", "word", "excel", "drive",
                "calendar", "mail", "gmail", "outlook", "notes", "keep", "notion",
                "todo", "task", "zoom", "meet", "teams", "slack", "pdf", "scan",
                "chatgpt", "claude", "gemini",
            ),
            AppCategory.UTILITAS to listOf(
                "settings", "clock", "calculator", "file", "camera", "gallery", "photos",
                "weather", "maps", "browser", "chrome", "brave", "firefox", "vpn",
                "launcher", "store", "vending", "security", "battery", "cleaner",
                "recorder", "compass",
            ),
        )

        /**
         * Matches against package and label joined with a space and lowercased; only when no
         * keyword hits does it use the platform category.
         */
        fun categorize(pkg: String, label: String, androidCategory: Int): AppCategory {
            val key = "$pkg $label".lowercase()
            KEYWORDS.forEach { (cat, words) ->
                if (words.any { key.contains(it) }) return cat
            }
            // Categories not listed here, including CATEGORY_UNDEFINED, map to LAINNYA.
            return when (androidCategory) {
                ApplicationInfo.CATEGORY_GAME,
                ApplicationInfo.CATEGORY_AUDIO,
                ApplicationInfo.CATEGORY_VIDEO -> AppCategory.HIBURAN
                ApplicationInfo.CATEGORY_SOCIAL -> AppCategory.SOSIAL
                ApplicationInfo.CATEGORY_PRODUCTIVITY -> AppCategory.PRODUKTIF
                ApplicationInfo.CATEGORY_MAPS,
                ApplicationInfo.CATEGORY_IMAGE,
                ApplicationInfo.CATEGORY_ACCESSIBILITY -> AppCategory.UTILITAS
                else -> AppCategory.LAINNYA
            }
        }
    }
}
