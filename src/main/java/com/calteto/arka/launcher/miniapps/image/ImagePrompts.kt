package com.calteto.arka.launcher.miniapps.image

/** Pertanyaan cepat: pasangan label tombol dan prompt. */
val IMAGE_PROMPTS = listOf(
    "Apa ini?" to "Jelaskan apa yang ada di gambar ini.",
    "Baca teks" to "Tuliskan semua teks yang terlihat di gambar ini, persis seperti tertulis.",
    "Terjemahkan" to "Terjemahkan semua teks di gambar ini ke bahasa Indonesia.",
    "Total struk" to "Ini struk belanja. Sebutkan nama toko, daftar barang dengan harganya, dan totalnya.",
    "Deskripsikan" to "Deskripsikan gambar ini secara rinci untuk orang yang tidak bisa melihat.",
)
