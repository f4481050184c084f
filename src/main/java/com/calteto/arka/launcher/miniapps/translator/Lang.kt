package com.calteto.arka.launcher.miniapps.translator

import com.calteto.arka.SupertonicTts

/**
 * Bahasa yang didukung.
 *
 * Setiap bahasa membawa namanya dalam Bahasa Indonesia ([label] = yang tampil/dipilih,
 * [nameForModel] = yang dikirim ke model). Kode [tts] (ISO 639-1) menentukan apakah terjemahan
 * bisa diputar suaranya ([canSpeak]) lewat SupertonicTts; bahasa tanpa kode (mis. Mandarin/Melayu/Thai)
 * tidak bisa diputar.
 */
enum class Lang(val label: String, val nameForModel: String, val tts: String?) {
    /**
     * TranslatorState uses EN as its default lang, so removing or renaming it breaks that default.
     */
    EN("Inggris", "Inggris", "en"),
    JA("Jepang", "Jepang", "ja"),
    KO("Korea", "Korea", "ko"),
    /**
     * A null tts code makes canSpeak false whatever SupertonicTts.LANGS holds, so ZH, MS and TH
     * are never spoken.
     */
    ZH("Mandarin", "Mandarin", null),
    AR("Arab", "Arab", "ar"),
    MS("Melayu", "Melayu", null),
    TH("Thai", "Thai", null),
    VI("Vietnam", "Vietnam", "vi"),
    HI("Hindi", "Hindi", "hi"),
    DE("Jerman", "Jerman", "de"),
    FR("Prancis", "Prancis", "fr"),
    ES("Spanyol", "Spanyol", "es"),
    NL("Belanda", "Belanda", "nl"),
    IT("Italia", "Italia", "it"),
    PT("Portugis", "Portugis", "pt"),
    RU("Rusia", "Rusia", "ru"),
    TR("Turki", "Turki", "tr");

    /** Bisa diputar suaranya (kode [tts] ada di SupertonicTts.LANGS). */
    val canSpeak get() = tts != null && SupertonicTts.LANGS.contains(tts)
}
