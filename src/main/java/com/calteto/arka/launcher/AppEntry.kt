package com.calteto.arka.launcher

import android.content.ComponentName
import android.os.UserHandle

/** Satu aktivitas peluncur dari satu profil; [key] unik lintas profil. */
data class AppEntry(
    val key: String,
    val label: String,
    val packageName: String,
    val component: ComponentName,
    val user: UserHandle,
    val category: AppCategory,
    val isSystem: Boolean,
)
