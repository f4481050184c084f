/*
 * Tests ResearchStore against the Robolectric app's files directory, where the store keeps one
 * id.json file per research. Each test saves Research records and then sets each file's
 * modification time by hand, so the expected order, newest first, is fixed. The records are then
 * read back through list, texts, trim and delete. Because a later save rewrites the file, the time
 * must be set again after every save.
 */
package com.calteto.arka.launcher.miniapps.research

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ResearchStoreTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private val store = ResearchStore(ctx)
    /**
     * The tests write to this directory directly to set file times, corrupt a file or replace a
     * stored value.
     */
    private val dir = File(ctx.filesDir, "research")

    /**
     * Saves a minimal research, then sets its file time to a fixed base minus age milliseconds, so
     * a larger age means older; age 10 gives 999_999_999_990.
     */
    private fun research(id: String, age: Long) = Research(id, "Harga $id", true, 7L).also {
        store.save(it)
        File(dir, "$id.json").setLastModified(1_000_000_000_000 - age)
    }

    @Test
    fun aResearchComesBackWholeNewestFirstAndBrokenFilesAreSkipped() {
        val full = research("a", 10).copy(
            keywords = listOf("harga beras"), engine = "Bing", numeric = true, rupiah = true, unit = "Rp", measure = "harga",
            summary = "Rp15.000 [1].", suggestions = listOf("Harga di Jawa?"), stopped = true,
            findings = listOf(Finding("Harga naik", "Kuat", listOf(1), listOf(2))), followUps = listOf(FollowUp("Di mana?", "Pasar [1].")),
            sources = listOf(
                Source(1, "https://a.id/x", "a.id", "media", "A", "cuplikan", SrcState.USEFUL, "catatan", "kutipan", 15000.0, "sesuai", ""),
                Source(2, "https://b.id/y", "b.id", "toko", "B", "", SrcState.FAILED, why = "halaman tidak bisa dibuka"),
            ),
        )
        // Saving again rewrites a.json and refreshes its time, so the next line restores the base
        // time to keep a newest.
        store.save(full)
        File(dir, "a.json").setLastModified(1_000_000_000_000)
        val older = research("b", 50)
        // A file without an id must be skipped rather than make list fail.
        File(dir, "rusak.json").writeText("{\"question\":\"tanpa id\"}")
        assertEquals(listOf(full, older), store.list())
        // An unknown state reads as FAILED.
        File(dir, "a.json").writeText(File(dir, "a.json").readText().replace("USEFUL", "LAMA"))
        assertEquals(SrcState.FAILED, store.list().first().sources.first().state)
    }

    @Test
    fun trimKeepsTheNewestAndDeletesTheRestWithTheirTexts() {
        (1..4).forEach { research("r$it", it.toLong()) }
        // Five characters over MAX_TEXT, so the read below shows the text cut to exactly MAX_TEXT.
        store.saveText("r4", 1, "x".repeat(ResearchStore.MAX_TEXT + 5))
        store.saveText("r1", 2, "teks")
        assertEquals(mapOf(2 to "teks"), store.texts("r1"))
        assertEquals(ResearchStore.MAX_TEXT, store.texts("r4")[1]!!.length)
        // Ages 1 to 4 make r1 and r2 the two newest, so r3 and r4 go, and r4's stored text goes
        // with it.
        store.trim(2)
        assertEquals(listOf("r1", "r2"), store.list().map { it.id })
        assertEquals(emptyMap<Int, String>(), store.texts("r4"))
        store.delete("r1")
        assertEquals(listOf("r2"), store.list().map { it.id })
        assertEquals(emptyMap<Int, String>(), store.texts("r1"))
    }
}
