package com.calteto.arka.launcher.miniapps.money

/** Struk belanja: nama toko, barang beserta harganya, total, dan apakah totalnya cocok. */
data class Receipt(val shop: String, val items: List<Pair<String, Long>>, val total: Long, val addsUp: Boolean)
