package com.calteto.arka.launcher

/** Isi clipboard yang tampil di tray, dengan jenis yang terdeteksi. */
data class Clip(val text: String, val kind: Commands.ClipKind)
