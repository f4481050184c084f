package com.calteto.arka.launcher.miniapps

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context

/** Salin teks ke papan klip. */
fun copyText(context: Context, text: String) = context.copyText(text)

@JvmName("copyTextHere")
fun Context.copyText(text: String) =
    (getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(ClipData.newPlainText("ARKA", text))
