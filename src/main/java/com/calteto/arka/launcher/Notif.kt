package com.calteto.arka.launcher

import android.app.PendingIntent

/** Satu notifikasi yang ditangkap untuk digest; [key] dari sistem, unik per notifikasi. */
data class Notif(
    val key: String,
    val app: String,
    val title: String,
    val text: String,
    val time: Long,
    val contentIntent: PendingIntent?,
)
