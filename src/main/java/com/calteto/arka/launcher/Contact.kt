package com.calteto.arka.launcher

/** Kontak hasil pencarian: nama tampilan dan nomornya. */
data class Contact(val name: String, val number: String)
