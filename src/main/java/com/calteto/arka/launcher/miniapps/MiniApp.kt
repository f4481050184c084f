/*
 * Holds the fixed set of ARKA mini apps, each with an id string and the title, subtitle, icon,
 * tint and short label shown for it. open sends an entry's id to MiniAppActivity as an intent
 * extra, and byId turns that string back into the entry. Ids must stay distinct, because byId
 * returns the first entry whose id matches.
 */
package com.calteto.arka.launcher.miniapps

import android.content.Context
import android.content.Intent
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AccountBalanceWallet
import androidx.compose.material.icons.rounded.AutoFixHigh
import androidx.compose.material.icons.rounded.AutoStories
import androidx.compose.material.icons.rounded.CenterFocusWeak
import androidx.compose.material.icons.rounded.EventNote
import androidx.compose.material.icons.rounded.Extension
import androidx.compose.material.icons.rounded.FindInPage
import androidx.compose.material.icons.rounded.GraphicEq
import androidx.compose.material.icons.rounded.Hub
import androidx.compose.material.icons.rounded.ImageSearch
import androidx.compose.material.icons.rounded.MusicNote
import androidx.compose.material.icons.rounded.Palette
import androidx.compose.material.icons.rounded.Science
import androidx.compose.material.icons.rounded.Translate
import androidx.compose.material.icons.rounded.TravelExplore
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Registri miniapp ARKA. Tiap entri dibuka lewat [MiniAppActivity]
 * dengan id-nya; [byId] mencari entri dari id tersebut.
 */
enum class MiniApp(
    val id: String,
    val title: String,
    val subtitle: String,
    val icon: ImageVector,
    val tint: Color,
    val short: String,
) {
    /**
     * The first argument is the lookup key used by open and byId, and it can differ from the
     * constant name, as with DOCS and "tanya_dokumen". Renaming an id makes byId return null for
     * the old string.
     */
    PROMPT_LAB("prompt_lab", "Prompt Lab", "Bikin template prompt dengan form isian",
        Icons.Rounded.Science, Color(0xFF7CE8FF), "Prompt"),
    READER("reader", "Baca & Ringkas", "Ringkas artikel, link, dan teks panjang",
        Icons.Rounded.AutoStories, Color(0xFFFF8A5C), "Ringkas"),
    DOCS("tanya_dokumen", "Tanya Dokumen", "Tanya PDF, Word, PowerPoint, dan Excel",
        Icons.Rounded.FindInPage, Color(0xFF7CB8FF), "Dokumen"),
    RESEARCH("riset", "Riset", "Telusuri web, bandingkan sumber dan angka",
        Icons.Rounded.TravelExplore, Color(0xFF8CF5C8), "Riset"),
    /**
     * Tints repeat across entries (DETECT, AGENDA and MCP share one), so tint cannot identify an
     * entry.
     */
    DETECT("kenali_benda", "Kenali Benda", "Arahkan kamera, ARKA mengenali bendanya",
        Icons.Rounded.CenterFocusWeak, Color(0xFF6FF0B0), "Benda"),
    CUTOUT("hapus_latar", "Hapus Latar", "Potong objek dari foto, jadikan stiker WA",
        Icons.Rounded.AutoFixHigh, Color(0xFFFF7AD9), "Stiker"),
    MONEY("catat_uang", "Catat Uang", "Pengeluaran dari chat atau foto struk",
        Icons.Rounded.AccountBalanceWallet, Color(0xFFFFD86B), "Uang"),
    AGENDA("agenda", "Agenda", "Jadwal dan tugas dari bahasa sehari-hari",
        Icons.Rounded.EventNote, Color(0xFF6FF0B0), "Agenda"),
    ASK_IMAGE("ask_image", "Ask Image", "Tanya tentang foto, struk, atau dokumen",
        Icons.Rounded.ImageSearch, Color(0xFFB18CFF), "Ask Image"),
    AUDIO_SCRIBE("audio_scribe", "Audio Scribe", "Rekaman jadi transkrip, ringkasan, dan tindakan",
        Icons.Rounded.GraphicEq, Color(0xFFFF6B8A), "Scribe"),
    TRANSLATOR("juru_bahasa", "Juru Bahasa", "Penerjemah percakapan dua arah",
        Icons.Rounded.Translate, Color(0xFFFFD86B), "Terjemah"),
    SKILLS("agent_skills", "Agent Skills", "ARKA menjalankan skill (SKILL.md)",
        Icons.Rounded.Extension, Color(0xFF7CE8FF), "Skills"),
    MCP("mcp", "Agent MCP", "Agen ARKA dengan tool dari server MCP",
        Icons.Rounded.Hub, Color(0xFF6FF0B0), "MCP"),
    STUDIO("studio", "Studio Gambar", "Gambar dari teks, offline (eksperimen)",
        Icons.Rounded.Palette, Color(0xFFFF8A5C), "Studio"),
    MUSIC("studio_musik", "Studio Musik", "Lagu dari teks dan lirik, offline",
        Icons.Rounded.MusicNote, Color(0xFFFF7AD9), "Musik");

    /**
     * FLAG_ACTIVITY_NEW_TASK allows the call from a non-Activity context. FLAG_ACTIVITY_CLEAR_TOP
     * finishes any activities above an existing MiniAppActivity in the task instead of stacking
     * another copy.
     */
    fun open(context: Context) {
        context.startActivity(
            Intent(context, MiniAppActivity::class.java)
                .putExtra(MiniAppActivity.EXTRA_APP, id)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP),
        )
    }

    companion object {
        /**
         * This is a linear scan with a case-sensitive match on id, not on the enum name. For
         * example, byId("riset") gives RESEARCH, while byId("RESEARCH"), an unknown id or null
         * gives null.
         */
        fun byId(id: String?): MiniApp? = values().firstOrNull { it.id == id }
    }
}
