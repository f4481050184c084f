/*
 * Tests HfAssets downloads against a loopback HuggingFace server whose files live in a
 * TemporaryFolder. setUp installs the loopback, points HuggingFace.root at the folder and writes
 * 5000 random bytes as org/model/a.bin, the only file the server holds. ShadowStatFs sets the free
 * space that download checks before fetching. The tests cover resuming from a .part file, renaming
 * a complete part, stopping on a short file and refusing to start when space runs short.
 */
package com.calteto.arka.launcher.miniapps

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import loopback.HuggingFace
import loopback.Loopback
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowStatFs
import java.io.File
import kotlin.random.Random

@RunWith(RobolectricTestRunner::class)
class HfAssetsTest {
    @get:Rule
    val store = TemporaryFolder()
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    /**
     * Two files, 5000 and 3000 bytes, so a full download totals 8000; linkedMapOf keeps their
     * order.
     */
    private val assets = HfAssets("org/model", "0123abc", "hf_test", linkedMapOf("a.bin" to 5000L, "sub/b.bin" to 3000L))
    private val a = Random.nextBytes(5000)

    @Before
    fun setUp() {
        Loopback.install()
        HuggingFace.root = store.root
        File(store.newFolder("org", "model"), "a.bin").writeBytes(a)
    }

    private fun part(name: String, bytes: ByteArray) =
        File(assets.file(ctx, name).path + ".part").apply { parentFile!!.mkdirs(); writeBytes(bytes) }

    @Test
    fun resumesFromThePartFileAndRenamesACompletePart() = runBlocking {
        // Registers enough available blocks on the root for the 8000 bytes.
        ShadowStatFs.registerStats("/", 0, 0, 1_000_000)
        part("a.bin", ByteArray(2000) { 7 })
        // b.bin's part already holds all 3000 bytes, so it must be renamed without fetching.
        part("sub/b.bin", ByteArray(3000) { 9 })
        val progress = mutableListOf<Long>()
        assets.download(ctx) { done, total -> progress += done; assertEquals(8000L, total) }
        // The first report is 5000: the 2000 bytes of a.bin's part plus the 3000 of b.bin already
        // on disk.
        assertEquals(5000L, progress.first())
        assertEquals(8000L, progress.last())
        // The first 2000 bytes stay the part's sevens and the rest comes from the server from
        // offset 2000, so the download resumed at the part's length.
        assertArrayEquals(ByteArray(2000) { 7 } + a.copyOfRange(2000, 5000), assets.file(ctx, "a.bin").readBytes())
        assertTrue(assets.isInstalled(ctx))
        assertFalse(File(assets.file(ctx, "a.bin").path + ".part").exists())
        assets.delete(ctx)
        assertFalse(assets.isInstalled(ctx))
    }

    @Test
    fun aShortFileStaysPartialAndTooLittleSpaceStopsBeforeDownloading() = runBlocking {
        // No free space is registered yet, so download fails its space check before fetching
        // anything.
        val error = runCatching { assets.download(ctx) { _, _ -> } }.exceptionOrNull()
        assertTrue(error!!.message!!.startsWith("Ruang penyimpanan kurang"))
        ShadowStatFs.registerStats("/", 0, 0, 1_000_000)
        // The server now holds only 4000 of the 5000 bytes, so the download ends short and reports
        // the file as incomplete.
        File(store.root, "org/model/a.bin").writeBytes(a.copyOf(4000))
        assertEquals("a.bin tidak lengkap. Coba lagi.", runCatching { assets.download(ctx) { _, _ -> } }.exceptionOrNull()?.message)
        // The 4000 bytes received stay in the part file for a later resume, and no final file is
        // made.
        assertEquals(4000L, File(assets.file(ctx, "a.bin").path + ".part").length())
        assertFalse(assets.file(ctx, "a.bin").exists())
    }
}
