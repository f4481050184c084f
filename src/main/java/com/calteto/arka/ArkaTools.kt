/*
 * Exposes phone actions to an on-device language model as function-calling tools: a calculator, a
 * persistent fact memory and to-do list backed by ArkaStore, the flashlight, Clock timers and
 * alarms, and an app launcher. Each tool first records its arguments with trace, then answers
 * through the ok, fail or needsConfirmation helpers, so the model gets a result map and onEvent
 * gets the same outcome. Forgetting a fact, deleting a task and setting an alarm are not run at
 * once; their work is wrapped in a lambda for onConfirm, and the model is told to ask the user yes
 * or cancel.
 */
package com.calteto.arka

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.provider.AlarmClock
import android.util.Log
import com.google.ai.edge.litertlm.Tool
import com.google.ai.edge.litertlm.ToolParam
import com.google.ai.edge.litertlm.ToolSet
import java.util.Locale

/**
 * Log tag for the warnings written when the flashlight or an intent launch throws.
 */
private const val TAG = "ArkaTools"

/**
 * Tool yang dipanggil model lewat function-calling.
 */
class ArkaTools(
    private val context: Context,
    private val store: ArkaStore,
    private val onEvent: (ArkaToolEvent) -> Unit,
    /** Dipanggil alih-alih menjalankan aksi sensitif. */
    private val onConfirm: (PendingAction) -> Unit,
) : TracingToolSet(), ToolSet {

    /** Tahan aksi sampai dikonfirmasi, lalu kembalikan instruksi agar model bertanya ke pengguna. */
    private fun needsConfirmation(name: String, description: String, run: () -> ArkaToolEvent): Map<String, Any> {
        // The run lambda is not invoked here; it is handed to onConfirm inside PendingAction,
        // whose holder decides whether and when to execute it.
        onConfirm(PendingAction(name, description, run))
        val message = mapOf(
            "result" to "needs_confirmation",
            "action" to description,
            "instruction" to "Aksi BELUM dijalankan. Sebutkan aksinya singkat lalu tanya: ya atau batal?",
        )
        // Reported as a successful event, because the request itself was accepted even though the
        // action is still pending.
        onEvent(event(name, "menunggu konfirmasi: $description", true, message))
        return message
    }

    private fun ok(name: String, summary: String, vararg extra: Pair<String, Any>): Map<String, Any> {
        // Extra pairs are spread after "result", so a recall call yields keys result and facts.
        val map = mapOf("result" to "success", *extra)
        onEvent(event(name, summary, true, map))
        return map
    }

    /**
     * Errors are sent to the model as a normal map rather than thrown, so the model can read the
     * message and react.
     */
    private fun fail(name: String, error: String): Map<String, Any> {
        val map = mapOf("result" to "error", "error" to error)
        onEvent(event(name, error, false, map))
        return map
    }

    // ——— Kalkulator ———

    @Tool(description = "Hitung ekspresi matematika secara tepat. Wajib dipakai untuk SEMUA perhitungan (tambah, kurang, kali, bagi, persen, pangkat). Contoh: '17*23', '(250000*12)/100', '2**10'.")
    fun calculate(
        @ToolParam(description = "Ekspresi dengan angka dan operator + - * / // % ** ( )") expression: String,
    ): Map<String, Any> {
        trace("calculate", "expression" to expression)
        return try {
            // Any exception from the evaluator, such as a malformed expression, falls to the catch
            // below and becomes an error map.
            val numeric = ArkaCalc.evaluate(expression)
            val answer = ArkaCalc.format(numeric)
            ok("calculate", "$expression = $answer", "value" to answer)
        } catch (error: Exception) {
            fail("calculate", "Tidak bisa menghitung '$expression': ${error.message}")
        }
    }

    // ——— Memori ———

    @Tool(description = "Simpan fakta penting tentang pengguna secara permanen (nama, preferensi, proyek, keputusan). Wajib dipanggil setiap kali pengguna meminta diingat atau dicatat.")
    fun remember(
        @ToolParam(description = "Fakta singkat dalam kalimat orang ketiga, misalnya: Nama pengguna adalah Budi") fact: String,
    ): Map<String, Any> {
        trace("remember", "fact" to fact)
        // Blank facts are rejected before touching the store, so no empty entry is ever saved.
        if (fact.isBlank()) return fail("remember", "Fakta kosong")
        // Every fact from this tool is stored under the fixed category "umum".
        val saved = store.remember(fact, "umum")
        return ok("remember", saved.text, "saved" to saved.text)
    }

    @Tool(description = "Cari fakta yang pernah disimpan tentang pengguna.")
    fun recall(
        @ToolParam(description = "Kata kunci; kosongkan untuk semua fakta") query: String,
    ): Map<String, Any> {
        trace("recall", "query" to query)
        val found = store.recall(query)
        // Facts are numbered from 1, e.g. two matches give "1. …" and "2. …", so the user can
        // refer to them by number in forget.
        return ok("recall", "${found.size} fakta", "facts" to found.mapIndexed { index, fact -> "${index + 1}. ${fact.text}" })
    }

    @Tool(description = "Hapus satu fakta yang tersimpan tentang pengguna.")
    fun forget(
        @ToolParam(description = "Nomor urut (misalnya 2), id, atau sebagian teks faktanya") fact: String,
    ): Map<String, Any> {
        trace("forget", "fact" to fact)
        // The fact is resolved before confirmation so the prompt can quote its exact text and the
        // deferred lambda can delete by id.
        val target = store.findFact(fact) ?: return fail("forget", "Fakta '$fact' tidak ditemukan")
        return needsConfirmation("forget", "lupakan \"${target.text}\"") {
            store.forget(target.id)
            ArkaToolEvent("forget", target.text, true)
        }
    }

    // ——— To-do ———

    @Tool(description = "Tambahkan satu tugas ke daftar to-do pengguna yang tersimpan permanen. Langsung panggil, jangan tanya tenggat. Kalau pengguna menyebut tenggat, tulis di dalam teks tugas.")
    fun addTask(
        @ToolParam(description = "Isi tugas, misalnya: beli galon, atau: kirim laporan (Jumat)") task: String,
    ): Map<String, Any> {
        trace("addTask", "task" to task)
        // Event names for to-do tools are snake_case, while trace uses the method name.
        if (task.isBlank()) return fail("add_task", "Tugas kosong")
        // No due date is passed; per the tool description, any deadline stays inside the task
        // text.
        val todo = store.addTodo(task, "")
        return ok("add_task", todo.text, "added" to todo.text)
    }

    @Tool(description = "Lihat daftar to-do pengguna.")
    fun listTasks(
        @ToolParam(description = "belum, selesai, atau semua") status: String,
    ): Map<String, Any> {
        trace("listTasks", "status" to status)
        val all = store.todos()
        // Any unrecognised status, including "belum" or an empty string, falls through to showing
        // unfinished tasks only.
        val filtered = when (status.trim().lowercase(Locale.ROOT)) {
            "selesai" -> all.filter { it.done }
            "semua" -> all
            else -> all.filter { !it.done }
        }
        val lines = filtered.map {
            // Numbers come from the position in the full list, not the filtered one, e.g. with
            // task 1 done and task 2 pending, the pending view shows "2. …", matching the numbers
            // used to address tasks.
            val index = all.indexOf(it) + 1
            val due = if (it.due.isNotBlank()) " (tenggat ${it.due})" else ""
            val done = if (it.done) " [selesai]" else ""
            "$index. ${it.text}$due$done"
        }
        return ok("list_tasks", "${filtered.size} tugas", "tasks" to lines)
    }

    @Tool(description = "Tandai tugas sebagai selesai.")
    fun completeTask(
        @ToolParam(description = "Nomor urut, id, atau sebagian teks tugasnya") task: String,
    ): Map<String, Any> {
        trace("completeTask", "task" to task)
        // setTodoDone returns null when nothing matches, which turns into an error instead of a
        // silent no-op.
        val done = store.setTodoDone(task, true) ?: return fail("complete_task", "Tugas '$task' tidak ditemukan")
        return ok("complete_task", done.text, "completed" to done.text)
    }

    @Tool(description = "Hapus tugas dari daftar.")
    fun deleteTask(
        @ToolParam(description = "Nomor urut, id, atau sebagian teks tugasnya") task: String,
    ): Map<String, Any> {
        trace("deleteTask", "task" to task)
        val target = store.findTodo(task) ?: return fail("delete_task", "Tugas '$task' tidak ditemukan")
        // Deletion runs only if the user confirms; until then the task stays in the store.
        return needsConfirmation("delete_task", "hapus tugas \"${target.text}\"") {
            store.deleteTodo(target.id)
            ArkaToolEvent("delete_task", target.text, true)
        }
    }

    // ——— Senter ———

    @Tool(description = "Nyalakan atau matikan senter HP.")
    fun flashlight(
        @ToolParam(description = "nyala atau mati") state: String,
    ): Map<String, Any> {
        trace("flashlight", "state" to state)
        // Any word outside this set, such as "mati" or a typo, switches the torch off.
        val turnOn = state.trim().lowercase(Locale.ROOT) in setOf("nyala", "on", "hidup", "nyalakan", "true")
        return try {
            val manager = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
            // Picks the first camera that reports a flash unit; a phone without one gets an error
            // before setTorchMode is reached.
            val cameraId = manager.cameraIdList.firstOrNull { id ->
                manager.getCameraCharacteristics(id).get(CameraCharacteristics.FLASH_INFO_AVAILABLE) == true
            } ?: return fail("flashlight", "HP ini tidak punya senter")
            manager.setTorchMode(cameraId, turnOn)
            ok("flashlight", if (turnOn) "Senter menyala" else "Senter mati")
        } catch (error: Exception) {
            // Covers camera access failures and permission problems, which are logged and returned
            // as an error map.
            Log.w(TAG, "flashlight failed", error)
            fail("flashlight", "Gagal mengatur senter: ${error.message}")
        }
    }

    // ——— Timer & alarm ———

    @Tool(description = "Pasang timer hitung mundur di aplikasi Jam. Contoh: pasang timer 5 menit = 300 detik.")
    fun setTimer(
        @ToolParam(description = "Durasi dalam detik, misalnya 300") seconds: String,
    ): Map<String, Any> {
        trace("setTimer", "seconds" to seconds)
        // Seconds go through the same evaluator as calculate and are converted with toInt; if
        // evaluation throws, runCatching yields null and the tool fails.
        val value = runCatching { ArkaCalc.evaluate(seconds).toInt() }.getOrNull()
            ?: return fail("set_timer", "Durasi '$seconds' tidak valid")
        // Allowed range is 1 to 86,400 seconds, e.g. 300 passes while 0 or 90,000 is rejected.
        if (value !in 1..86_400) return fail("set_timer", "Durasi harus 1 detik sampai 24 jam")
        val intent = Intent(AlarmClock.ACTION_SET_TIMER)
            .putExtra(AlarmClock.EXTRA_LENGTH, value)
            .putExtra(AlarmClock.EXTRA_SKIP_UI, true)
        // Timers start without confirmation, unlike alarms.
        return startIntent("set_timer", intent, "Timer $value detik")
    }

    @Tool(description = "Pasang alarm atau pengingat pada jam tertentu di aplikasi Jam. Dipakai untuk permintaan seperti 'ingatkan aku jam 3 sore untuk meeting' (jam 15, menit 0).")
    fun setAlarm(
        @ToolParam(description = "Jam format 24 jam, 0 sampai 23") hour: String,
        @ToolParam(description = "Menit, 0 sampai 59") minute: String,
        @ToolParam(description = "Isi pengingat, misalnya Meeting dengan tim") label: String,
    ): Map<String, Any> {
        trace("setAlarm", "hour" to hour, "minute" to minute, "label" to label)
        val h = hour.trim().toIntOrNull()
        // An empty minute is read as 0, so "15" with "" means 15:00; other non-numeric input
        // fails.
        val m = minute.trim().ifEmpty { "0" }.toIntOrNull()
        if (h == null || h !in 0..23 || m == null || m !in 0..59) {
            return fail("set_alarm", "Waktu $hour:$minute tidak valid")
        }
        val intent = Intent(AlarmClock.ACTION_SET_ALARM)
            .putExtra(AlarmClock.EXTRA_HOUR, h)
            .putExtra(AlarmClock.EXTRA_MINUTES, m)
            .putExtra(AlarmClock.EXTRA_SKIP_UI, true)
        // The message extra is added only when a label is given, so the Clock app keeps its
        // default label otherwise.
        if (label.isNotBlank()) intent.putExtra(AlarmClock.EXTRA_MESSAGE, label)
        // E.g. hour 15, minute 0, label "Meeting" gives "pasang alarm pukul 15.00 Meeting"; trim
        // drops the trailing space when the label is blank.
        val description = "pasang alarm pukul %02d.%02d %s".format(h, m, label).trim()
        return needsConfirmation("set_alarm", description) {
            // The launch happens later inside the confirmed lambda, so failures are caught here
            // and reported as a failed event instead of through fail.
            try {
                context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                ArkaToolEvent("set_alarm", description, true)
            } catch (error: Exception) {
                ArkaToolEvent("set_alarm", "Gagal: ${error.message}", false)
            }
        }
    }

    // ——— Peluncur aplikasi ———

    @Tool(description = "Buka aplikasi yang terpasang di HP berdasarkan namanya.")
    fun openApp(
        @ToolParam(description = "Nama aplikasi, misalnya YouTube, WhatsApp, Kamera") name: String,
    ): Map<String, Any> {
        trace("openApp", "name" to name)
        val packageManager = context.packageManager
        val launcherIntent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        // Lists every launcher activity as a label and package pair; labels are loaded before the
        // empty-name check below.
        val apps = packageManager.queryIntentActivities(launcherIntent, PackageManager.MATCH_ALL)
            .map { it.loadLabel(packageManager).toString() to it.activityInfo.packageName }
        val query = name.trim().lowercase(Locale.ROOT)
        if (query.isEmpty()) return fail("open_app", "Nama aplikasi kosong")
        // Cocokkan persis dulu, lalu awalan, lalu sebagian nama.
        val match = apps.firstOrNull { it.first.lowercase(Locale.ROOT) == query }
            ?: apps.firstOrNull { it.first.lowercase(Locale.ROOT).startsWith(query) }
            ?: apps.firstOrNull { it.first.lowercase(Locale.ROOT).contains(query) }
            ?: return fail("open_app", "Aplikasi '$name' tidak ditemukan")
        // The launch intent is looked up by package, so the activity found above is only used to
        // identify the app.
        val launch = packageManager.getLaunchIntentForPackage(match.second)
            ?: return fail("open_app", "Aplikasi '${match.first}' tidak bisa dibuka")
        return startIntent("open_app", launch, "Membuka ${match.first}")
    }

    /**
     * Shared launcher for timer and app intents; NEW_TASK is added because startActivity is called
     * from a Context, not an Activity.
     */
    private fun startIntent(name: String, intent: Intent, summary: String): Map<String, Any> {
        return try {
            context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            ok(name, summary)
        } catch (error: Exception) {
            // Launch failures, such as no app handling the intent, are logged and returned as an
            // error map.
            Log.w(TAG, "$name failed", error)
            fail(name, "Gagal: ${error.message}")
        }
    }
}
