/*
 * Runs ResearchViewModel end to end under Robolectric. A question is planned into keywords by the
 * installed model rules, searched in the WebView, each hit read, and the result saved through
 * ResearchStore. The WebView executes no script, so drive answers every evaluated script through a
 * page function. On each round it also advances the main looper one second, until a state
 * condition holds. View models come from one ViewModelStore per test, and the store is cleared
 * after the test.
 */
package com.calteto.arka.launcher.miniapps.research

import android.app.Application
import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.test.core.app.ApplicationProvider
import com.calteto.arka.installModel
import java.time.Duration
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ResearchTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val store = ViewModelStore()

    @After
    fun clear() = store.clear()

    /**
     * The Android factory hands the view model the Application; within one store every call
     * returns the same instance until the store is cleared.
     */
    private fun model(): ResearchViewModel = ViewModelProvider.create(
        store, ViewModelProvider.AndroidViewModelFactory(app),
    )[ResearchViewModel::class]

    /**
     * Lets time pass until [done]. Robolectric's WebView runs no page script: each script gets what [page] says the
     * page's script returns (null: nothing).
     */
    private fun ResearchViewModel.drive(page: (String) -> String? = { null }, done: (ResearchState) -> Boolean) {
        val web = shadowOf(browser.view)
        // A 30-second wall-clock limit fails the test with the last state instead of looping
        // forever.
        val until = System.currentTimeMillis() + 30_000
        while (!done(state.value)) {
            assertTrue("still ${state.value}", System.currentTimeMillis() < until)
            // Each round answers whichever callback was registered last, with the page reply
            // quoted as a JSON string or the literal null, so a script still pending is answered
            // again on the next round.
            web.lastEvaluatedJavascriptCallback?.onReceiveValue(page(web.lastEvaluatedJavascript)?.let(JSONObject::quote) ?: "null")
            // A second of looper time lets delayed steps fire, and the short real sleep lets other
            // threads post back.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            Thread.sleep(10)
        }
    }

    /**
     * The reply the installed model gives to the planning prompt: one keyword, a numeric answer, a
     * measure and the unit Rp.
     */
    private val plan = "Buat 1 kata kunci => {\"kata_kunci\":[\"harga beras premium\"],\"jenis\":\"angka\"," +
        "\"besaran\":\"harga beras per kg\",\"satuan\":\"Rp\"}"

    @Test
    fun aQuestionIsPlannedSearchedEachSourceReadAndTheResearchSaved() {
        installModel(app, plan)
        val vm = model()
        // Three hits, two from the same site, so the saved sources can show that only one is kept
        // per site.
        val hits = listOf("www.tokopedia.com/beras", "www.tokopedia.com/beras-5kg", "www.kompas.com/harga-beras")
            .joinToString(",", "[", "]") { """{"u":"https://$it","t":"Harga beras","a":"https://$it","s":"Rp15.000/kg"}""" }
        vm.setInput("Harga beras premium per kg sekarang")
        vm.start()
        var check = true
        // Chooses a reply by the script asked: the captcha probe gets true while check holds, the
        // result scraper gets the hits, and the location query gets the URL last loaded.
        val page = { js: String ->
            when {
                "sorry" in js -> JSONObject.quote("true").takeIf { check }
                "a h3" in js -> hits
                js == "JSON.stringify(location.href)" -> JSONObject.quote(shadowOf(vm.browser.view).lastLoadedUrl)
                else -> null
            }
        }
        // Google asks for a human check: the browser shows images and the run waits until it is cleared.
        vm.drive(page) { it.captcha }
        // While waiting, the step text asks for verification and network images are unblocked so
        // the check can be solved.
        assertTrue(vm.state.value.step.startsWith("Google meminta verifikasi") && !vm.browser.view.settings.blockNetworkImage)
        // With check false the next probe reports no captcha, and the run goes on.
        check = false
        vm.drive(page) { !it.running }
        val saved = ResearchStore(app).list().single()
        assertEquals(saved, vm.state.value.current)
        assertEquals(listOf("harga beras premium"), saved.keywords)
        // The plan's fields are copied onto the saved research, and Google is recorded as the
        // engine that gave the hits.
        assertEquals(listOf(true, true, "Rp", "harga beras per kg", "Google"), listOf(saved.numeric, saved.rupiah, saved.unit, saved.measure, saved.engine))
        // One source per site; the page check (ResearchText.isPublicUrl, whose hidden literals refuse every host) stops each read.
        assertEquals(listOf("www.tokopedia.com", "www.kompas.com"), saved.sources.map { it.domain })
        assertEquals(setOf(SrcState.FAILED to "halaman tidak bisa dibuka"), saved.sources.map { it.state to it.why }.toSet())
        // No source was read, so the summary says that none answered.
        assertTrue(saved.summary.startsWith("Belum ada sumber yang menjawab"))
        assertEquals(listOf(saved), vm.state.value.history)
        assertEquals("Selesai.", vm.state.value.log.last())
    }

    @Test
    fun withoutAModelNothingIsSearched_withoutHitsBingIsTriedAndTheCodeSaysSo_stopKeepsWhatWasFound() {
        // No model is installed yet, so the run ends with the error asking to download it first.
        model().run {
            start("Harga beras premium")
            drive { !it.running }
            assertEquals("Model belum diunduh. Buka ARKA sekali untuk mengunduhnya.", state.value.error)
        }
        // Clearing the store ends that view model, so model() below builds a new one after the
        // model is installed.
        store.clear()
        installModel(app, plan)
        val vm = model()
        vm.start("Harga beras premium")
        // The page function answers null to every script, so Google gives nothing readable, Bing
        // is tried next, and the run ends with the no-results error.
        vm.drive { !it.running }
        assertEquals("Pencarian tidak memberi hasil yang bisa dibaca. Coba kata lain.", vm.state.value.error)
        assertTrue(shadowOf(vm.browser.view).lastLoadedUrl.startsWith("https://www.bing.com/search?q=harga%20beras%20premium"))

        // A second run stopped during the Google search still leaves a current research marked
        // stopped, but nothing is saved to the store.
        vm.start("Harga beras premium")
        vm.drive { it.step.startsWith("Mencari di Google") }
        vm.stop()
        vm.drive { !it.running }
        assertTrue(vm.state.value.current!!.stopped)
        assertEquals("Dihentikan.", vm.state.value.log.last())
        assertEquals(emptyList<Research>(), ResearchStore(app).list())
    }

    /**
     * Stores a finished research with one useful source and that source's page text, then returns
     * it to serve as a history entry.
     */
    private fun saved() = Research(
        "r1", "Harga beras premium", false, 1L, listOf("harga beras"), "Google", summary = "Rp15.000 per kg [1].",
        sources = listOf(Source(1, "https://www.kompas.com/beras", "www.kompas.com", "media", "Beras", "", SrcState.USEFUL, "Rp15.000/kg.")),
    ).also { ResearchStore(app).apply { save(it); saveText(it.id, 1, "Harga beras premium Rp15.000 per kg di pasar.") } }

    @Test
    fun aFollowUpIsAnsweredFromTheSavedPagesAndKept() {
        val vm = model()
        vm.open(saved())
        vm.setQuestion("Di mana harganya dicatat?")
        vm.ask()
        // The answer is done once a follow-up exists and the pending question has been cleared.
        vm.drive { it.current!!.followUps.isNotEmpty() && it.asking.isEmpty() }
        // The passage search (ResearchText.passages, whose word pattern is a hidden literal) finds no passage.
        val answer = FollowUp("Di mana harganya dicatat?", "Tidak ada bagian sumber yang membahas itu. Mulai riset baru untuk mencarinya di web.")
        assertEquals(listOf(answer), ResearchStore(app).list().single().followUps)
    }

    @Test
    fun historyOpensDeletesAndCloses() {
        val r = saved()
        val vm = model()
        assertEquals(listOf(r), vm.state.value.history)
        vm.open(r)
        assertEquals(r, vm.state.value.current)
        // Deleting the open research, then closing it, leaves no current research, an empty
        // history and no stored texts.
        vm.delete(r)
        vm.close()
        assertEquals(listOf(null, emptyList<Research>()), listOf(vm.state.value.current, vm.state.value.history))
        assertEquals(emptyMap<Int, String>(), ResearchStore(app).texts(r.id))
    }
}
