package com.calteto.arka.launcher.miniapps.money

import android.content.Context
import java.io.File
import java.time.LocalDate
import org.json.JSONArray
import org.json.JSONObject

/** Tempat semua catatan disimpan: berkas JSON di memori internal. */
class MoneyStore(context: Context) {

    /**
     * The directory is created up front so the temp file written in save always has a parent.
     */
    private val dir = File(context.filesDir, "money").apply { mkdirs() }
    private val txnFile = File(dir, "transactions.json")
    private val budgetFile = File(dir, "budgets.json")

    fun load(): List<Txn> {
        // A missing file, bad JSON or one entry with a missing field or unparseable date makes the
        // whole load return an empty list.
        val list = runCatching {
            val arr = JSONArray(txnFile.readText())
            buildList {
                for (i in 0 until arr.length()) {
                    // Array elements that are not objects are skipped.
                    val o = arr.optJSONObject(i) ?: continue
                    add(
                        Txn(
                            id = o.getString("id"),
                            date = LocalDate.parse(o.getString("date")),
                            amount = o.getLong("amount"),
                            flow = if (o.optString("flow") == "IN") Flow.IN else Flow.OUT,
                            // Catatan lama tanpa kategori diperlakukan sebagai "lainnya", bukan gagal dibaca.
                            category = o.optString("category", "lainnya"),
                            note = o.optString("note"),
                            createdAt = o.optLong("createdAt"),
                        ),
                    )
                }
            }
        }.getOrDefault(emptyList())
        // Newest date first. Within a day, later createdAt comes first, so records with createdAt
        // 0 sink to the end of their day.
        return list.sortedWith(compareByDescending<Txn> { it.date }.thenByDescending { it.createdAt })
    }

    fun save(list: List<Txn>) {
        val arr = JSONArray()
        list.forEach {
            arr.put(
                JSONObject()
                    .put("id", it.id)
                    .put("date", it.date.toString())
                    .put("amount", it.amount)
                    .put("flow", it.flow.name)
                    .put("category", it.category)
                    .put("note", it.note)
                    .put("createdAt", it.createdAt),
            )
        }
        // Writing to a temp file and then renaming keeps a crash mid-write from truncating the
        // existing transactions file.
        val tmp = File(dir, "transactions.json.tmp")
        tmp.writeText(arr.toString())
        tmp.renameTo(txnFile)
    }

    /** Anggaran per kategori. */
    fun budgets(): Map<String, Long> = runCatching {
        val o = JSONObject(budgetFile.readText())
        // A non-numeric value makes getLong throw, and budgets() then returns an empty map.
        buildMap { o.keys().forEach { put(it, o.getLong(it)) } }
    }.getOrDefault(emptyMap())

    fun saveBudgets(b: Map<String, Long>) {
        // Zero or negative budgets are dropped, so setting 0 removes that category's budget.
        budgetFile.writeText(JSONObject(b.filterValues { it > 0 }).toString())
    }
}
