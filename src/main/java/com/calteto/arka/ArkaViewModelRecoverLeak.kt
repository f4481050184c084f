package com.calteto.arka

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Jalankan sendiri tool yang tidak dieksekusi model, susun hasilnya, lalu suntikkan
 * hasil itu sebagai info sistem agar model menjawab ulang. Berhenti bila giliran
 * [epoch] sudah diganti giliran baru. */
internal suspend fun ArkaViewModel.recoverLeak(
    calls: List<ArkaLeak.Call>,
    epoch: Int,
    specs: Map<String, ToolSpec>,
) {
    // Calls without a matching spec are dropped; if none match, the notice still goes out with an
    // empty result list.
    val answers = calls.mapNotNull { c ->
        val spec = specs[c.name] ?: return@mapNotNull null
        // A thrown tool becomes an error map, so one failing call does not stop the rest.
        val r = runCatching { spec.invoke(c.args) }.getOrElse { mapOf("result" to "error", "error" to (it.message ?: "gagal")) }
        val value = r["value"]
        if (r["result"] == "success" && value != null) {
            val arg = (c.args.values.firstOrNull() as String?).orEmpty()
            "$arg = $value"
        } else {
            "${c.name}: $r"
        }
    }
    // The tools may be slow; if a newer turn started meanwhile, these results are discarded.
    if (epoch != turnEpoch) return
    recovering = true
    val notice = "[Info sistem: sistem sudah menjalankan tool untuk pertanyaan terakhir " +
        "pengguna. Hasil yang BENAR: ${answers.joinToString("; ")}. Jawab pertanyaan terakhir " +
        "pengguna memakai hasil ini persis, abaikan jawaban sebelumnya di percakapan. " +
        "Singkat, bahasa Indonesia, tanpa menyebut nama tool. Kalau hasilnya needs_confirmation, " +
        "tanyakan ya atau batal.]"
    withContext(Dispatchers.Main) { recoverLeakNotice(notice, epoch) }
}
