/*
 * Pairs each share option's visible label with an instruction prefix; only ASK has none.
 */
package com.calteto.arka.launcher

// Aksi untuk teks yang dibagikan; [prefix] adalah instruksi yang mendahului teks.
enum class ShareAction(val label: String, val prefix: String?) {
    /**
     * Its instruction names the set_alarm tool, to be used for each schedule mentioned.
     */
    REMINDER("Jadikan pengingat", "Dari teks berikut, buat pengingat dengan set_alarm untuk setiap jadwal yang disebut. Teks:"),
    TODO("Jadikan to-do", "Dari teks berikut, tambahkan setiap tugas dengan add_task, satu per tugas. Teks:"),
    REPLY("Buat balasan", "Buatkan draf balasan singkat dan sopan untuk pesan berikut. Tulis drafnya saja, tanpa penjelasan. Pesan:"),
    SUMMARY("Ringkas", "Ringkas teks berikut dalam 2 sampai 3 kalimat. Teks:"),
    /**
     * The direction depends on the text: Indonesian goes to English, and anything else goes to
     * Indonesian.
     */
    TRANSLATE("Terjemahkan",
        "Terjemahkan teks berikut. Kalau teksnya bahasa Indonesia, terjemahkan ke bahasa Inggris; selain itu ke bahasa Indonesia. Tulis terjemahannya saja. Teks:"),
    /**
     * A null prefix means no instruction text is defined for this option.
     */
    ASK("Tanya ARKA", null),
}
