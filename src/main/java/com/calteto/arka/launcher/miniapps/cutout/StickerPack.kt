/*
 * Keeps the sticker pack as files in filesDir/stickers. Each sticker is a .webp with a same-named
 * .emoji file beside it, plus one 96×96 tray.png. add and delete rewrite the tray and bump a
 * version number in shared preferences whenever the contents change. addToWhatsApp builds the
 * intent that asks WhatsApp to enable the pack by ID and provider authority.
 */
package com.calteto.arka.launcher.miniapps.cutout

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.File

/** Kemasan stiker: tulis webp + emoji + tray, lalu dorong ke WhatsApp. */
object StickerPack {
    const val ID = "arka_stiker"
    const val NAME = "Stiker ARKA"
    const val PUBLISHER = "ARKA Home"
    const val MAX = 30
    const val MIN = 3
    const val DEFAULT_EMOJI = "✨"
    const val TRAY = "tray.png"

    fun authority(c: Context) = "${c.packageName}.stickers"

    fun dir(c: Context): File = File(c.filesDir, "stickers").apply { mkdirs() }

    /**
     * Sorted newest first by modification time. A null listing becomes an empty list.
     */
    fun stickers(c: Context): List<File> =
        dir(c).listFiles { f -> f.name.endsWith(".webp") }
            ?.sortedByDescending { f -> f.lastModified() }.orEmpty()

    /**
     * A missing or blank emoji file falls back to DEFAULT_EMOJI.
     */
    fun emoji(c: Context, f: File): String =
        File(f.path.removeSuffix(".webp") + ".emoji").takeIf { it.exists() }
            ?.readText()?.trim()?.takeIf { it.isNotEmpty() } ?: DEFAULT_EMOJI

    /** Simpan stiker webp + emoji + tray. null = batas paket terpenuhi. */
    fun add(c: Context, sticker: Bitmap, emoji: String): File? {
        // Returns null once MAX (30) stickers exist.
        if (stickers(c).size >= MAX) return null
        // A millisecond timestamp names the webp/emoji pair.
        val name = "s_${System.currentTimeMillis()}"
        val file = File(dir(c), "$name.webp").also { it.writeBytes(Cutout.webp(sticker)) }
        File(dir(c), "$name.emoji").writeText(emoji.ifBlank { DEFAULT_EMOJI })
        // The tray always shows the sticker just added.
        tray(c, sticker)
        bumpVersion(c)
        return file
    }

    fun delete(c: Context, f: File) {
        f.delete(); File(f.path.removeSuffix(".webp") + ".emoji").delete()
        // tray = thumbnail stiker pertama yang masih ada (kalau kosong, hapus)
        val first = stickers(c).firstOrNull()
        // The tray is rebuilt from the newest remaining sticker, or removed when none remain.
        if (first == null) File(dir(c), TRAY).delete()
        else BitmapFactory.decodeFile(first.path)?.let { b -> tray(c, b) }
        bumpVersion(c)
    }

    private fun tray(c: Context, sticker: Bitmap) {
        val t = Bitmap.createScaledBitmap(sticker, 96, 96, true)
        File(dir(c), TRAY).writeBytes(Cutout.png(t))
    }

    // Versi paket: dinaikkan setiap kali isi paket berubah.
    private fun prefs(c: Context): SharedPreferences = c.getSharedPreferences("sticker_pack", Context.MODE_PRIVATE)
    fun version(c: Context) = prefs(c).getInt("v", 1).toString()
    /**
     * The version starts at 1, so the first bump stores 2.
     */
    private fun bumpVersion(c: Context) =
        prefs(c).edit().putInt("v", prefs(c).getInt("v", 1) + 1).apply()

    /** Intent untuk menambahkan paket ke WhatsApp. */
    fun addToWhatsApp(c: Context): Intent =
        Intent("com.whatsapp.intent.action.ENABLE_STICKER_PACK")
            .putExtra("sticker_pack_id", ID)
            .putExtra("sticker_pack_authority", authority(c))
            .putExtra("sticker_pack_name", NAME)

    /**
     * getPackageInfo throws for an absent package, so runCatching turns presence into success.
     * Either the consumer or the business app counts.
     */
    fun whatsAppInstalled(c: Context) = listOf("com.whatsapp", "com.whatsapp.w4b").any {
        runCatching { c.packageManager.getPackageInfo(it, 0) }.isSuccess
    }
}
