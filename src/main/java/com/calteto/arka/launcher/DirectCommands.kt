/*
 * Turns a short typed command into a direct Android action. handle strips polite lead and trailing
 * words, takes the first command Commands.parse returns and dispatches on its kind. Alarms, timers
 * and settings go out as intents through start, which turns any launch exception into null so the
 * caller can return a failure result. App names are fuzzy-matched against launcher activities. A
 * null result means the text is not handled here, which includes call and message commands.
 */
package com.calteto.arka.launcher

import android.content.Context
import android.content.Intent
import android.content.pm.LauncherApps
import android.os.Process
import android.provider.AlarmClock
import com.calteto.arka.DirectResult

/**
 * Perintah langsung dari teks. null = bukan aksi yang ditangani di sini.
 */
object DirectCommands {

    /**
     * Kata sopan di awal/akhir kalimat dibersihkan sebelum diparse, karena
     * parser ini berbasis kata kunci.
     */
    private val POLITE_START =
        Regex("""^(?:tolong|coba|bisa|bisakah|please|minta|aku mau|saya mau|mau)\s+""",
            RegexOption.IGNORE_CASE)
    private val POLITE_END =
        Regex("""\s+(?:ya|yah|dong|deh|sih|please|sekarang|dulu)[.!?]*$""", RegexOption.IGNORE_CASE)

    fun normalize(text: String): String {
        var s = text.trim().trimEnd('.', '!', '?')
        // beberapa lapis: "tolong bisa buka senter ya"
        repeat(2) {
            // Two passes peel nested politeness: "tolong bisa buka senter ya" becomes "bisa buka
            // senter" after the first pass and "buka senter" after the second.
            s = POLITE_START.replace(s, "")
            s = POLITE_END.replace(s, "")
        }
        return s.trim()
    }

    fun handle(context: Context, text: String): DirectResult? {
        val cmd = Commands.parse(normalize(text)).firstOrNull() ?: return null
        return when (cmd) {
            is Commands.Cmd.Alarm -> {
                // Zero-padded display time, e.g. hour 7 and minute 5 give "07.05".
                val time = "%02d.%02d".format(cmd.hour, cmd.minute)
                val i = Intent(AlarmClock.ACTION_SET_ALARM)
                    .putExtra(AlarmClock.EXTRA_HOUR, cmd.hour)
                    .putExtra(AlarmClock.EXTRA_MINUTES, cmd.minute)
                    .putExtra(AlarmClock.EXTRA_SKIP_UI, true)
                // start returns null when the launch threw, for example when no app handles the
                // intent.
                if (start(context, i) == null) return failed("set_alarm")
                DirectResult("set_alarm ✓ pukul $time", "Oke, alarm pukul $time dipasang.")
            }
            is Commands.Cmd.Timer -> {
                val dur = duration(cmd.seconds)
                val i = Intent(AlarmClock.ACTION_SET_TIMER)
                    .putExtra(AlarmClock.EXTRA_LENGTH, cmd.seconds)
                    .putExtra(AlarmClock.EXTRA_SKIP_UI, true)
                // The message extra is added only for a non-empty label.
                if (cmd.label.isNotEmpty())
                    i.putExtra(AlarmClock.EXTRA_MESSAGE, cmd.label)
                if (start(context, i) == null) return failed("set_timer")
                DirectResult("set_timer ✓ $dur", "Oke, timer $dur dipasang.")
            }
            is Commands.Cmd.OpenApp -> openApp(context, cmd.name)
            // telepon + sms tidak ditangani di sini
            is Commands.Cmd.Call, is Commands.Cmd.Message -> null
            is Commands.Cmd.Setting -> {
                // A settings failure is reported under the "open_app" tool name.
                if (start(context, Intent(cmd.item.action)) == null) return failed("open_app")
                DirectResult(
                    "open_app ✓ ${cmd.item.label}",
                    "Membuka pengaturan ${cmd.item.label}."
                )
            }
        }
    }

    /** Buka app by name — score-match label, threshold biar ga salah buka. */
    private fun openApp(context: Context, name: String): DirectResult? {
        val la = context.getSystemService(LauncherApps::class.java)!!
        val user = Process.myUserHandle()
        // Skips this launcher's own package, scores each label against the name, keeps scores of
        // at least 60 and takes the highest; with no candidate it returns null.
        val match = la.getActivityList(null, user)
            .filter { it.componentName.packageName != context.packageName }
            .map { it to Commands.score(it.label.toString(), name) }
            .filter { it.second >= 60 }
            .maxByOrNull { it.second }?.first ?: return null
        la.startMainActivity(match.componentName, user, null, null)
        return DirectResult("open_app ✓ ${match.label}", "Membuka ${match.label}.")
    }

    /**
     * Uses the largest unit that divides evenly: 7200 gives "2 jam", 120 gives "2 menit", 90 gives
     * "90 detik", and 0 gives "0 jam".
     */
    private fun duration(s: Int): String = when {
        s % 3600 == 0 -> "${s / 3600} jam"
        s % 60 == 0 -> "${s / 60} menit"
        else -> "$s detik"
    }

    /**
     * The false argument marks the result as unsuccessful.
     */
    private fun failed(tool: String) = DirectResult(
        "$tool ✗ tidak ada aplikasi yang bisa",
        "Maaf, tidak ada aplikasi yang bisa melakukannya.", false
    )

    /**
     * FLAG_ACTIVITY_NEW_TASK lets the launch work from a non-Activity context. The Unit? return is
     * Unit on success and null on any caught Exception.
     */
    private fun start(context: Context, i: Intent): Unit? = try {
        context.startActivity(i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); Unit
    } catch (e: Exception) { null }
}
