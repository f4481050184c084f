package com.calteto.arka.launcher.miniapps.money

import android.app.Application
import android.content.Intent
import android.net.Uri
import android.util.Log
import androidx.core.content.FileProvider
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.calteto.arka.launcher.miniapps.Media
import com.calteto.arka.launcher.miniapps.MiniAi
import com.calteto.arka.launcher.miniapps.ModelPhase
import com.calteto.arka.launcher.miniapps.research.ResearchText
import java.io.File
import java.time.LocalDate
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import org.json.JSONObject

/**
 * Tag for this mini app's log lines.
 */
private const val TAG = "CatatUang"

/**
 * MoneyViewModel — turns typed text and receipt photos into editable drafts.
 * Nothing is saved until [saveDrafts] is called.
 *
 * Parsing is split by certainty (see MoneyText):
 * - amounts, dates and direction are parsed by code;
 * - the model only names a category, and an edit can always override it;
 * - receipts use JSON output and the app re-checks the printed total.
 */
class MoneyViewModel(app: Application) : AndroidViewModel(app) {

    private val context = app.applicationContext
    private val ai = MiniAi(app)
    private val store = MoneyStore(context)

    private val _state = MutableStateFlow(MoneyState(txns = store.load(), budgets = store.budgets()))
    val state: StateFlow<MoneyState> = _state

    private var job: Job? = null
    private fun today(): LocalDate = LocalDate.now()

    init {
        // Load the model in the background; a load failure is shown but the phase is still set to READY.
        viewModelScope.launch(Dispatchers.Default) {
            val phase = try { ai.ensureLoaded() } catch (e: Exception) {
                _state.update { it.copy(error = "Gagal memuat model: ${e.message}") }
                ModelPhase.READY
            }
            _state.update { it.copy(phase = phase, modelLabel = ai.label) }
        }
    }

    fun setInput(s: String) = _state.update { it.copy(input = s) }

    /** A question is answered from the saved records; anything else is parsed into drafts. */
    fun submit(text: String = _state.value.input) {
        val trimmed = text.trim()
        // Blank text, or a job still running, is ignored, and the input is left as typed.
        if (trimmed.isEmpty() || job?.isActive == true) return
        _state.update { it.copy(input = "", notice = "", error = "") }

        if (MoneyText.isQuestion(trimmed)) {
            val answer = MoneyText.answer(
                MoneyText.query(trimmed), _state.value.txns, today(),
            )
            // Only the last 10 answers are kept.
            _state.update { it.copy(qa = (it.qa + MoneyQA(trimmed, answer)).takeLast(10)) }
            return
        }

        val parsed = MoneyText.parse(trimmed, today())
        if (parsed.isEmpty()) {
            _state.update {
                // The text is put back in the input so the user can add the amount.
                it.copy(input = trimmed, error = "Nominalnya belum ada. Contoh: \"makan bakso 25rb\" atau \"bensin 50 ribu kemarin\".")
            }
            return
        }
        // Typed drafts replace any receipt context, since the list is no longer one receipt.
        _state.update { it.copy(drafts = it.drafts + parsed, receipt = null) }
        if (parsed.any { !it.sure }) guessCategories()
    }

    /**
     * Ask the model for a category only for drafts that are not sure and
     * have a note, one short call per draft.
     */
    private fun guessCategories() {
        // Without a ready model, drafts keep the category given by parsing.
        if (_state.value.phase != ModelPhase.READY) return
        job = viewModelScope.launch(Dispatchers.Default) {
            try {
                _state.update { it.copy(busy = "Menebak kategori…") }
                val updated = _state.value.drafts.map { draft ->
                    if (draft.sure || draft.note.isBlank()) return@map draft
                    val cats = MoneyText.categories(draft.flow)
                    val answer = ai.generate(
                        MoneyPrompts.category(draft.note, cats), maxTokens = 16, temperature = 0.0,
                    )
                    // The first category whose id appears in the answer wins, so the order of cats
                    // settles ties. If none appears, the category is left as it was.
                    val id = cats.firstOrNull { answer.lowercase().contains(it.id) }?.id
                    if (id != null) draft.copy(category = id) else draft
                }
                // Drafts are matched by note and amount, not by index, because the list may have
                // been edited, removed from or added to while the model ran. Edited drafts are
                // sure, so they are never overwritten. Two drafts with the same note and amount
                // both take the first match.
                _state.update { it.copy(drafts = it.drafts.map { d ->
                    if (d.sure) d else updated.firstOrNull { u -> u.note == d.note && u.amount == d.amount } ?: d
                }) }
            } catch (e: CancellationException) {
                // Cancellation is rethrown so that stop() and onCleared end the job instead of it
                // being logged as a failure.
                throw e
            } catch (e: Exception) {
                Log.w(TAG, "category", e)
            } finally {
                _state.update { it.copy(busy = "") }
            }
        }
    }

    fun updateDraft(index: Int, d: Draft) = _state.update {
        // Marking an edited draft sure stops later category guesses from replacing the user's
        // choice.
        it.copy(drafts = it.drafts.mapIndexed { i, draft -> if (i == index) d.copy(sure = true) else draft })
    }

    fun removeDraft(index: Int) = _state.update {
        it.copy(
            drafts = it.drafts.filterIndexed { i, _ -> i != index },
            receipt = if (it.drafts.size <= 1) null else it.receipt,
        )
    }

    fun discardDrafts() = _state.update { it.copy(drafts = emptyList(), receipt = null) }

    /** Save every draft with an amount at once. */
    fun saveDrafts() {
        // Drafts without an amount are dropped silently rather than blocking the save.
        val drafts = _state.value.drafts.filter { it.amount > 0 }
        if (drafts.isEmpty()) return
        val now = System.currentTimeMillis()
        // Adding i gives drafts saved together distinct createdAt values, so the descending sort
        // in persist keeps a fixed order among them.
        val txns = drafts.mapIndexed { i, d ->
            Txn(
                id = UUID.randomUUID().toString().take(8),
                date = d.date, amount = d.amount, flow = d.flow,
                category = d.category, note = d.note, createdAt = now + i,
            )
        }
        // Persist first: budgetWarning reads the saved records from state, so the new records are
        // counted in this month's spending.
        persist(_state.value.txns + txns)
        val out = txns.filter { it.flow == Flow.OUT }.sumOf { it.amount }
        val warn = budgetWarning(txns)
        _state.update {
            it.copy(
                drafts = emptyList(), receipt = null,
                notice = "Tersimpan ${txns.size} catatan" + (if (out > 0) " · keluar ${MoneyText.rupiah(out)}" else "") + ".$warn",
            )
        }
    }

    /** Nudge when this month's spending in a saved-into category is near its budget. */
    private fun budgetWarning(added: List<Txn>): String {
        val now = today()
        val (from, to) = MoneyText.range(Period.THIS_MONTH, now)
        return added.map { it.category }.distinct().mapNotNull { cat ->
            val budget = _state.value.budgets[cat] ?: return@mapNotNull null
            val spent = MoneyText.total(MoneyText.within(_state.value.txns, from, to, Flow.OUT, cat))
            // This is an integer check for at least 80% of the budget, with no floating point. For
            // example, a budget of 500000 with 400000 spent gives 40000000 >= 40000000, so it
            // warns.
            if (spent * 100 >= budget * 80) "${MoneyText.category(cat).label} sudah ${MoneyText.percent(spent, budget)} anggaran" else null
        }.takeIf { it.isNotEmpty() }?.joinToString("; ", prefix = " ", postfix = ".") ?: ""
    }

    private fun persist(updated: List<Txn>) {
        // The newest date comes first, and within a date the newest createdAt comes first.
        val sorted = updated.sortedWith(compareByDescending<Txn> { it.date }.thenByDescending { it.createdAt })
        store.save(sorted)
        _state.update { it.copy(txns = sorted) }
    }

    fun update(t: Txn) = persist(_state.value.txns.map { if (it.id == t.id) t else it })

    fun delete(t: Txn) {
        persist(_state.value.txns.filter { it.id != t.id })
        _state.update { it.copy(notice = "Catatan dihapus.") }
    }

    fun setBudget(category: String, amount: Long?) {
        val budgets = _state.value.budgets.toMutableMap()
        // A null, zero or negative amount removes the budget for that category.
        if (amount != null && amount > 0) budgets[category] = amount else budgets.remove(category)
        store.saveBudgets(budgets)
        _state.update { it.copy(budgets = budgets) }
    }

    fun note(msg: String) = _state.update { it.copy(notice = msg) }

    fun clearQa() = _state.update { it.copy(qa = emptyList()) }

    /** Read a receipt photo: the model transcribes, the app does the arithmetic. */
    fun receipt(uri: Uri) {
        if (job?.isActive == true) return
        _state.update { it.copy(busy = "Membuka foto struk…", notice = "", error = "") }
        job = viewModelScope.launch(Dispatchers.Default) {
            try {
                val tga = Media.tga(Media.loadBitmap(context, uri))
                _state.update { it.copy(busy = "Menyiapkan penglihatan model…") }
                if (ai.ensureLoaded(vision = true) == ModelPhase.NO_MODEL) {
                    throw IllegalStateException("Model belum diunduh. Buka ARKA sekali.")
                }
                _state.update { it.copy(busy = "Membaca struk…") }
                val answer = ai.generate(
                    MoneyPrompts.RECEIPT,
                    maxTokens = 600, temperature = 0.0, images = listOf(tga),
                )
                val json = ResearchText.jsonObject(answer)
                    ?.let { runCatching { JSONObject(it) }.getOrNull() }
                    ?: throw IllegalStateException("Struk tidak terbaca. Coba foto lebih dekat dan terang.")

                val lines = json.optJSONArray("item")?.let { arr ->
                    (0 until arr.length()).mapNotNull { i ->
                        val obj = arr.optJSONObject(i) ?: return@mapNotNull null
                        // Items without a readable price are skipped, and names are capped at 60
                        // characters.
                        val price = money(obj.opt("harga")) ?: return@mapNotNull null
                        obj.optString("nama").trim().take(60) to price
                    }
                }.orEmpty()
                // The printed total wins. Without one, a positive sum of the item lines is used;
                // otherwise the receipt is rejected.
                val total = money(json.opt("total")) ?: lines.sumOf { it.second }.takeIf { it > 0 }
                    ?: throw IllegalStateException("Total di struk tidak terbaca.")
                val shop = json.optString("toko").trim().take(60)
                // The date is parsed as free text first, then as ISO. An unreadable or future date
                // falls back to today.
                val date = json.optString("tanggal").trim().let {
                    MoneyText.date(it, today())?.first ?: runCatching { LocalDate.parse(it) }.getOrNull()
                }?.takeIf { !it.isAfter(today()) } ?: today()
                // The category is guessed from the shop and item names together, falling back to
                // "belanja".
                val category = MoneyText.guessCategory("$shop ${lines.joinToString(" ") { it.first }}", Flow.OUT)
                    ?.id ?: "belanja"

                val receipt = Receipt(shop = shop, items = lines, total = total, addsUp = MoneyText.receiptAddsUp(lines.map { it.second }, total))
                _state.update {
                    it.copy(
                        drafts = listOf(Draft(amount = total, flow = Flow.OUT, category = category, note = shop.ifBlank { "Struk" }, date = date)),
                        receipt = receipt,
                    )
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Log.w(TAG, "receipt", e)
                _state.update { it.copy(error = e.message ?: "Gagal membaca struk.") }
            } finally {
                _state.update { it.copy(busy = "") }
            }
        }
    }

    /**
     * Reads an amount from the receipt JSON: a number is taken as is, text is
     * parsed by MoneyText after any "Rp" mark is normalised.
     */
    private fun money(raw: Any?): Long? {
        if (raw == null || raw == JSONObject.NULL) return null
        // A fractional number is truncated, e.g. 12000.7 becomes 12000.
        if (raw is Number) return raw.toLong()
        // Every "rp" mark, in any case and with an optional dot and spaces, is stripped and one
        // "Rp" is put in front, e.g. "Rp. 25.000" becomes "Rp25.000".
        val marked = "Rp" + raw.toString().replace(Regex("(?i)rp\\.?\\s*"), "")
        return MoneyText.amounts(marked).firstOrNull()?.second
    }

    /**
     * Ask the model to read THIS month's numbers and write saving advice.
     * The numbers are computed by code and passed in — the model is not
     * asked to add.
     */
    fun tips() {
        if (job?.isActive == true) return
        if (_state.value.phase != ModelPhase.READY) return
        val now = today()
        val txns = _state.value.txns
        val (from, to) = MoneyText.range(Period.THIS_MONTH, now)
        val (pFrom, pTo) = MoneyText.range(Period.LAST_MONTH, now)
        // Compare with the same stretch of the previous month, not the whole month.
        val pastTo = pFrom.plusDays(to.dayOfMonth - 1L).let { if (it > pTo) pTo else it }

        val spending = MoneyText.byCategory(MoneyText.within(txns, from, to, Flow.OUT))
        // With no spending this month the model is not called.
        if (spending.isEmpty()) {
            _state.update { it.copy(notice = "Belum ada pengeluaran bulan ini untuk dianalisis.") }
            return
        }
        val lastMonth = MoneyText.byCategory(MoneyText.within(txns, pFrom, pastTo, Flow.OUT)).toMap()
        val income = MoneyText.total(MoneyText.within(txns, from, to, Flow.IN))
        val lines = spending.joinToString("\n") { (cat, amount) ->
            val cap = _state.value.budgets[cat]
            "- ${MoneyText.category(cat).label}: ${MoneyText.rupiah(amount)} " +
                "(periode sama bulan lalu ${MoneyText.rupiah(lastMonth[cat] ?: 0)})" +
                (cap?.let { " · anggaran ${MoneyText.rupiah(it)}, terpakai ${MoneyText.percent(amount, it)}" } ?: "")
        }
        val summary = "Tanggal 1–${to.dayOfMonth} bulan ini. " +
            "Pemasukan ${MoneyText.rupiah(income)}. Pengeluaran ${MoneyText.rupiah(spending.sumOf { it.second })}:\n$lines"
        _state.update { it.copy(busy = "Menulis saran…", error = "") }
        job = viewModelScope.launch(Dispatchers.Default) {
            try {
                val answer = ai.generate(MoneyPrompts.tips(summary), maxTokens = 300, temperature = 0.3).trim()
                _state.update { it.copy(qa = (it.qa + MoneyQA("Saran hemat bulan ini", answer)).takeLast(10)) }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                _state.update { it.copy(error = "Gagal menulis saran: ${e.message}") }
            } finally {
                _state.update { it.copy(busy = "") }
            }
        }
    }

    fun stop() {
        job?.cancel()
        // Both the coroutine and the model's own run are cancelled.
        ai.cancel()
    }

    /**
     * Writes the records to a CSV file in the cache and returns a share
     * chooser for it, or null when there is nothing to export.
     */
    suspend fun csvIntent(): Intent? = withContext(Dispatchers.IO) {
        val txns = _state.value.txns
        if (txns.isEmpty()) return@withContext null
        val dir = File(context.cacheDir, "share").apply { mkdirs() }
        // The name carries today's date, so a second export on the same day overwrites the file.
        val file = File(dir, "catat_uang_${today()}.csv").apply { writeText(MoneyText.csv(txns)) }
        // The authority must match the FileProvider declared for this package, and the "share"
        // cache folder must be among its paths.
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.files", file)
        Intent.createChooser(
            Intent(Intent.ACTION_SEND).setType("text/csv").putExtra(Intent.EXTRA_STREAM, uri)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION),
            null,
        )
    }

    override fun onCleared() {
        job?.cancel()
        ai.release()
        super.onCleared()
    }
}
