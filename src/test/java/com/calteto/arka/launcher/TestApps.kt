package com.calteto.arka.launcher

import android.content.Context
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.LauncherActivityInfo
import android.content.pm.LauncherActivityInfoInternal
import android.content.pm.LauncherApps
import android.os.Process
import android.os.UserHandle
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

/** Puts a launchable activity `<pkg>.Main` labelled [label] into LauncherApps for [user], as the device lists it. */
fun installApp(ctx: Context, pkg: String, label: String, system: Boolean = false, user: UserHandle = Process.myUserHandle()) {
    val app = ApplicationInfo().also {
        it.packageName = pkg
        it.flags = if (system) ApplicationInfo.FLAG_SYSTEM else 0
    }
    val activity = ActivityInfo().also {
        it.packageName = pkg
        it.name = "$pkg.Main"
        it.nonLocalizedLabel = label
        it.applicationInfo = app
    }
    val info = ReflectionHelpers.callConstructor(
        LauncherActivityInfo::class.java,
        ClassParameter.from(Context::class.java, ctx),
        ClassParameter.from(LauncherActivityInfoInternal::class.java, LauncherActivityInfoInternal(activity, null, user)),
    )
    shadowOf(ctx.getSystemService(LauncherApps::class.java)).addActivity(user, info)
}
