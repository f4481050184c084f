/*
 * Test helpers that make Robolectric's PackageManager and LauncherApps hold apps the way a device
 * does. installApp registers one launchable activity in both, with a coloured disc as its icon.
 * SystemLauncherApps answers resolve and start calls on LauncherApps from the listed activities,
 * starting activities through the application so tests read them with nextStartedActivity.
 */
package com.calteto.arka.launcher

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.LauncherActivityInfo
import android.content.pm.LauncherActivityInfoInternal
import android.content.pm.LauncherApps
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.shapes.OvalShape
import android.net.Uri
import android.os.Bundle
import android.os.Process
import android.os.UserHandle
import android.provider.Settings
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLauncherApps
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

/**
 * Installs a package [pkg] with a launchable activity `<pkg>.Main` labelled [label], as the device holds it: in the
 * PackageManager (with its MAIN/LAUNCHER filter) and in LauncherApps for [user], its icon a disc in the package's colour.
 */
fun installApp(ctx: Context, pkg: String, label: String, system: Boolean = false, user: UserHandle = Process.myUserHandle()) {
    // nonLocalizedLabel lets the label be read without any resources, and FLAG_SYSTEM marks system
    // apps.
    val app = ApplicationInfo().also {
        it.packageName = pkg
        it.nonLocalizedLabel = label
        it.flags = if (system) ApplicationInfo.FLAG_SYSTEM else 0
    }
    val activity = ActivityInfo().also {
        it.packageName = pkg
        it.name = "$pkg.Main"
        it.nonLocalizedLabel = label
        it.applicationInfo = app
    }
    // LauncherActivityInfo is built by reflection from a Context and a
    // LauncherActivityInfoInternal wrapping the activity for the given user.
    val info = ReflectionHelpers.callConstructor(
        LauncherActivityInfo::class.java,
        ClassParameter.from(Context::class.java, ctx),
        ClassParameter.from(LauncherActivityInfoInternal::class.java, LauncherActivityInfoInternal(activity, null, user)),
    )
    shadowOf(ctx.getSystemService(LauncherApps::class.java)).addActivity(user, info)
    shadowOf(ctx.packageManager).run {
        addOrUpdateActivity(activity)
        // The MAIN/LAUNCHER filter lets PackageManager intent queries find the activity as
        // launchable.
        addIntentFilterForActivity(ComponentName(pkg, activity.name), IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        val icon = ShapeDrawable(OvalShape()).apply {
            // floorMod keeps the hue in 0..359 even for a negative hashCode, so the same package
            // always gets the same colour.
            paint.color = Color.HSVToColor(floatArrayOf(Math.floorMod(pkg.hashCode(), 360).toFloat(), 0.7f, 0.9f))
            // A ShapeDrawable has no intrinsic size of its own, so 96 is set to let it be drawn to
            // a bitmap without an explicit size.
            intrinsicWidth = 96
            intrinsicHeight = 96
        }
        // The same drawable serves both icon lookups, so badged and unbadged icons agree.
        setApplicationIcon(pkg, icon)
        setUnbadgedApplicationIcon(pkg, icon)
    }
}

/** LauncherApps as the system runs it: it resolves the apps it lists and starts their activities and details pages. */
@Implements(LauncherApps::class)
class SystemLauncherApps : ShadowLauncherApps() {
    /**
     * Returns the listed activity whose component equals the intent's, or null when none matches.
     */
    @Implementation
    fun resolveActivity(intent: Intent, user: UserHandle): LauncherActivityInfo? =
        getActivityList(intent.component?.packageName, user).firstOrNull { it.componentName == intent.component }

    /**
     * Starts a MAIN/LAUNCHER intent for the component with the given bounds; opts is not used.
     */
    @Implementation
    fun startMainActivity(component: ComponentName, user: UserHandle, sourceBounds: Rect?, opts: Bundle?) =
        start(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setComponent(component).apply { this.sourceBounds = sourceBounds })

    /**
     * Opens the application details settings for the component's package through a package: URI.
     */
    @Implementation
    override fun startAppDetailsActivity(component: ComponentName, user: UserHandle, sourceBounds: Rect?, opts: Bundle?) =
        start(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", component.packageName, null)))

    /**
     * NEW_TASK is needed because the start comes from the application context rather than an
     * activity.
     */
    private fun start(intent: Intent) =
        RuntimeEnvironment.getApplication().startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED))
}
