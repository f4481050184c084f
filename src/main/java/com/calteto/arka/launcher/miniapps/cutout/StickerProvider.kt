/*
 * Serves one read-only sticker pack to other apps through content URIs, with all data taken from
 * StickerPack. onCreate builds the URI matcher from StickerPack.authority, and query,
 * openAssetFile and getType all depend on that matcher, so onCreate must run before any of them.
 * query returns either one metadata row or a row per sticker file, and openAssetFile streams a
 * single image file from StickerPack.dir. insert, delete and update change nothing.
 */
package com.calteto.arka.launcher.miniapps.cutout

import android.content.ContentProvider
import android.content.ContentValues
import android.content.UriMatcher
import android.content.res.AssetFileDescriptor
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import java.io.File
import java.io.FileNotFoundException

/**
 * ContentProvider untuk paket stiker WhatsApp. Metadata & gambar diambil lewat URI ini.
 * Read-only, data dari StickerPack.
 *
 * URI (authority = StickerPack.authority(ctx)):
 *  content://<auth>/metadata                -> 1 baris (semua paket)
 *  content://<auth>/metadata/<id>           -> 1 baris paket itu
 *  content://<auth>/stickers/<id>           -> daftar stiker
 *  content://<auth>/stickers_asset/<id>/<f> -> gambar .webp/.png (untuk tray_image & sticker_image)
 */
class StickerProvider : ContentProvider() {

    /**
     * These are the matcher's result codes; an unmatched URI gets NO_MATCH (-1), which no branch
     * handles, so it falls through to null.
     */
    companion object {
        private const val ALL = 1
        private const val ONE = 2
        private const val STICKERS = 3
        private const val ASSET = 4

        // 13 kolom yang WhatsApp minta per paket (cursor harus punya SEMUA ini).
        private val META_COLS = arrayOf(
            "sticker_pack_identifier",
            "sticker_pack_name",
            "sticker_pack_publisher",
            "sticker_pack_icon",
            "android_play_store_link",
            "ios_app_download_link",
            "sticker_pack_publisher_email",
            "sticker_pack_publisher_website",
            "sticker_pack_privacy_policy_website",
            "sticker_pack_license_agreement_website",
            "image_data_version",
            "whatsapp_will_not_cache_stickers",
            "animated_sticker_pack",
        )
    }

    /**
     * This is only assigned in onCreate, so any call that reaches it earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var matcher: UriMatcher

    override fun onCreate(): Boolean {
        val auth = StickerPack.authority(context!!)
        // Each "*" matches exactly one path segment, so "metadata/a/b" matches nothing and an
        // asset URI must have exactly two segments after "stickers_asset".
        matcher = UriMatcher(UriMatcher.NO_MATCH).apply {
            addURI(auth, "metadata", ALL)
            addURI(auth, "metadata/*", ONE)
            addURI(auth, "stickers/*", STICKERS)
            addURI(auth, "stickers_asset/*/*", ASSET)
        }
        return true
    }

    override fun query(
        uri: Uri,
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?,
    ): Cursor? {
        // Without a context no pack data can be read, so the query yields no cursor.
        val ctx = context ?: return null
        when (matcher.match(uri)) {
            ALL, ONE -> {
                val cursor = MatrixCursor(META_COLS)
                // Satu paket ARKA saja: id lain dapat cursor kosong.
                // Any id other than arka_stiker gets an empty cursor with the same columns, not
                // null.
                if (matcher.match(uri) == ONE && uri.lastPathSegment != StickerPack.ID) return MatrixCursor(META_COLS)
                // Values must follow META_COLS order: index 0–3 hold id, name, publisher and tray,
                // the six empty strings fill indexes 4–9 (store links through license), index 10
                // holds the version, and 11–12 are the two flags.
                cursor.addRow(
                    arrayOf<Any>(
                        StickerPack.ID, StickerPack.NAME, StickerPack.PUBLISHER, StickerPack.TRAY,
                        "", "", "", "", "", "",
                        StickerPack.version(ctx), 0 /* whatsapp_will_not_cache_stickers */, 0 /* animated */,
                    )
                )
                return cursor
            }
            STICKERS -> {
                // Only the file name is listed, not its path; a client fetches the image through
                // stickers_asset/<id>/<name>.
                val cursor = MatrixCursor(arrayOf("sticker_file_name", "sticker_emoji", "sticker_accessibility_text"))
                // The id segment of stickers/<id> is not checked, so every id gets this same list.
                for (f in StickerPack.stickers(ctx)) {
                    cursor.addRow(arrayOf<Any>(f.name, StickerPack.emoji(ctx, f), "Stiker ARKA"))
                }
                return cursor
            }
        }
        // Asset URIs also land here, because their data comes from openAssetFile, not from a
        // cursor.
        return null
    }

    @Throws(FileNotFoundException::class)
    override fun openAssetFile(uri: Uri, mode: String): AssetFileDescriptor? {
        if (matcher.match(uri) != ASSET) return null
        // path: stickers_asset / <packId> / <fileName>
        val segs = uri.pathSegments
        // Segment 0 is "stickers_asset", so segs[1] is the pack id and segs[2] the file name.
        if (segs.size != 3 || segs[1] != StickerPack.ID) return null
        val name = segs[2]
        // pathSegments are decoded, so an encoded slash can appear inside the name; this check
        // keeps the lookup inside StickerPack.dir.
        if (name.contains('/') || name.contains("..")) return null
        val file = File(StickerPack.dir(context!!), name)
        // A missing file or a directory gives null here.
        if (!file.isFile) return null
        // The requested mode is ignored: the file is always opened read-only, and the descriptor
        // covers it from offset 0 to its full length.
        val pfd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
        return AssetFileDescriptor(pfd, 0, file.length())
    }

    override fun getType(uri: Uri): String? {
        return when (matcher.match(uri)) {
            ALL -> "vnd.android.cursor.dir/vnd.${StickerPack.authority(context!!)}.metadata"
            ONE -> "vnd.android.cursor.item/vnd.${StickerPack.authority(context!!)}.metadata"
            STICKERS -> "vnd.android.cursor.dir/vnd.${StickerPack.authority(context!!)}.stickers"
            // The type is chosen by extension: "a.png" gives image/png, while any other name, even
            // one with no extension, gives image/webp.
            ASSET -> if (uri.lastPathSegment?.endsWith(".png") == true) "image/png" else "image/webp"
            else -> null
        }
    }

    // Read-only: tulis tak didukung.
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    /**
     * Deletes and updates always report zero affected rows.
     */
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int = 0
    override fun update(
        uri: Uri, values: ContentValues?, selection: String?,
        selectionArgs: Array<out String>?,
    ): Int = 0
}
