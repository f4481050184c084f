package com.calteto.arka.launcher.miniapps.translator

import com.calteto.arka.launcher.miniapps.ModelPhase

/** State penerjemah. */
data class TranslatorState(
    val phase: ModelPhase = ModelPhase.LOADING,
    val modelLabel: String = "",
    val lang: Lang = Lang.EN,
    val turns: List<Turn> = emptyList(),
    /** Sisi yang sedang merekam suara, null = tidak merekam. */
    val recording: Side? = null,
    /** Level amplitudo mic saat merekam. */
    val level: Float = 0f,
    /** Durasi rekaman (detik). */
    val recordedSec: Int = 0,
    /** Sisi yang sedang diterjemahkan (memproses) atau sedang diputar suaranya, null = tidak ada. */
    val working: Side? = null,
    /** Teks pendengaran langsung (live caption) saat merekam — belum final. */
    val partial: String = "",
    /** Putar suara terjemahan otomatis. */
    val autoSpeak: Boolean = true,
    /** Sedang memutar suara. */
    val speaking: Boolean = false,
    /** Mode ketik sedang terbuka (teks diketik manual, bukan dari mikrofon). */
    val typing: Boolean = false,
    /** Sisi yang teksnya diketik saat [typing]. */
    val textSide: Side = Side.ME,
    /** Isi teks mode ketik. */
    val text: String = "",
    val note: String = "",
)
