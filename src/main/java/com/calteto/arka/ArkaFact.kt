package com.calteto.arka

/** Satu fakta yang diingat, beserta kategori dan waktu pembuatannya. */
data class ArkaFact(
    val id: String,
    val text: String,
    val category: String,
    val createdAt: String,
)
