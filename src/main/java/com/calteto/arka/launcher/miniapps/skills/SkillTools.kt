/*
 * Exposes three tools to the LiteRT-LM model through a ToolSet: loading a skill's instructions,
 * running a skill script through JsRunner, and opening an email or SMS app through ACTION_SENDTO.
 * The skill tools first look up the skill with enabled(), so unknown and switched-off skills are
 * refused the same way. Progress and failures go to the screen through onEvent. The model gets
 * back a string-keyed map, where failures carry "error" plus "status" = "failed". runJs also sends
 * a decoded image and the raw result to the UI before it returns text to the model.
 */
package com.calteto.arka.launcher.miniapps.skills

import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Base64
import com.google.ai.edge.litertlm.Tool
import com.google.ai.edge.litertlm.ToolParam
import com.google.ai.edge.litertlm.ToolSet
import org.json.JSONException
import org.json.JSONObject
import java.io.File

/**
 * Alat yang dapat dipanggil model lewat LiteRT-LM:
 *
 *  - [loadSkill]  — muat instruksi skill.
 *  - [runJs]      — jalankan skrip JS skill lewat [JsRunner].
 *  - [runIntent]  — buka aplikasi lain lewat Android Intent ACTION_SENDTO
 *                   (email/SMS).
 *
 * Semua pemanggilan dilaporkan lewat [onEvent] agar layar bisa menampilkan
 * status ("Membaca skill", "Menjalankan skrip", "Membuka aplikasi").
 */
class SkillTools(
    private val context: Context,
    private val repo: SkillRepo,
    private val onEvent: (AgentEvent) -> Unit,
) : ToolSet {

    /** Aktif = ada di index DAN toggle-nya menyala. Skill mati tersembunyi dari LLM. */
    private fun enabled(name: String): Skill? = repo.find(name)?.takeIf { it.enabled }

    @Tool(description = "Loads a skill.")
    fun loadSkill(
        @ToolParam(description = "The name of the skill to load.") skillName: String
    ): Map<String, String> {
        // A null here covers both a missing skill and one whose toggle is off, so the model sees
        // the same error for either.
        val skill = enabled(skillName)
        if (skill == null) {
            onEvent(AgentEvent.Step("Skill tidak ditemukan", skillName, ok = false))
            return mapOf("error" to "Skill \"$skillName\" tidak ada atau dimatikan.", "status" to "failed")
        }
        onEvent(AgentEvent.Step("Membaca skill", skill.name, ok = true))
        return mapOf(
            "skill_name" to skill.name,
            "skill_instructions" to skill.doc.instructions,
        )
    }

    @Tool(description = "Runs JS script")
    @Throws(InterruptedException::class, JSONException::class)
    fun runJs(
        @ToolParam(description = "The name of skill") skillName: String,
        @ToolParam(description = "The script name to run. Use 'index.html' if not provided by user") scriptName: String,
        @ToolParam(description = "The data to pass to the script. Use empty string if not provided by user") data: String,
    ): Map<String, Any> {
        val skill = enabled(skillName)
            ?: return mapOf("error" to "Skill \"$skillName\" tidak ada atau dimatikan.", "status" to "failed")
        // A blank name falls back to index.html, and only the part after the last slash is kept.
        // For example, "tools/run.js" becomes "run.js", so the script is always taken from the
        // skill's scripts folder.
        val file = scriptName.trim().ifEmpty { "index.html" }.substringAfterLast('/')

        onEvent(AgentEvent.Step("Menjalankan skrip", "${skill.name}/$file", ok = true))

        // Blank data is passed as "{}", so the script gets an empty JSON object instead of an
        // empty string.
        val raw = JsRunner.run(context, File(skill.dir, "scripts/$file"), data.trim().ifEmpty { "{}" })

        // Parse JSON {result, error, image?}. Hasil non-JSON dikembalikan apa adanya.
        val payload = runCatching { JSONObject(raw) }.getOrNull()
            ?: return mapOf("result" to raw)

        // has() is checked because optString returns "" for a missing key as well. An error key
        // with an empty value still counts as a failure and skips the image and result handling.
        payload.optString("error").takeIf { payload.has("error") }?.let {
            onEvent(AgentEvent.Step("Skrip gagal", it, ok = false))
            return mapOf("error" to payload.optString("error"), "status" to "failed")
        }

        // Bila skrip menghasilkan gambar, decode base64 lalu tampilkan sebagai
        // gelembung bitmap di UI; teks "result" tetap dikembalikan ke model.
        payload.optJSONObject("image")?.optString("base64")?.takeIf { it.isNotEmpty() }?.let { b64 ->
            runCatching {
                // A data-URL prefix such as "data:image/png;base64," is stripped here. Without the
                // marker, substringAfter returns the whole string. Decode errors are swallowed by
                // runCatching, and a null bitmap posts no picture.
                val bytes = Base64.decode(b64.substringAfter("base64,"), Base64.DEFAULT)
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.let { onEvent(AgentEvent.Picture(it)) }
            }
        }

        // Teruskan hasil skrip ke UI untuk ditampilkan.
        onEvent(AgentEvent.Data(ResultWidgets.title(skill.name), payload.opt("result")))

        // A missing result becomes "" through orEmpty and is then replaced by "selesai". Object or
        // array results reach the model as their JSON text.
        val result = payload.opt("result")?.toString().orEmpty()
        return mapOf("result" to result.ifEmpty { "selesai" }, "status" to "succeeded")
    }

    @Tool(description = "Run an Android intent. It is used to interact with the app to perform certain actions.")
    fun runIntent(
        @ToolParam(description = "The intent to run.") intent: String,
        @ToolParam(description = "A JSON string containing the parameter values required for the intent.") parameters: String,
    ): Map<String, String> {
        // Malformed or blank parameter JSON falls back to an empty object, so missing fields
        // become empty extras instead of errors.
        val params = runCatching { JSONObject(parameters) }.getOrElse { JSONObject() }

        // The name is trimmed before matching. Any name other than send_email or send_sms returns
        // early without starting an activity.
        val i = when (intent.trim()) {
            "send_email" -> Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")).apply {
                putExtra(Intent.EXTRA_EMAIL, arrayOf(params.optString("extra_email")))
                putExtra(Intent.EXTRA_SUBJECT, params.optString("extra_subject"))
                putExtra(Intent.EXTRA_TEXT, params.optString("extra_text"))
            }
            "send_sms" -> Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:${params.optString("phone_number")}")).apply {
                putExtra("sms_body", params.optString("sms_body"))
            }
            else -> {
                onEvent(AgentEvent.Step("Intent tidak dikenal", intent, ok = false))
                return mapOf(
                    "error" to "Intent \"$intent\" tidak didukung. Yang ada: send_email, send_sms.",
                    "status" to "failed",
                )
            }
        }

        return try {
            // FLAG_ACTIVITY_NEW_TASK lets the activity start from a non-Activity context. The
            // success event is sent only after startActivity returns without throwing.
            context.startActivity(i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            onEvent(AgentEvent.Step("Membuka aplikasi", intent, ok = true))
            mapOf(
                "result" to "Aplikasi dibuka dengan isi yang sudah terisi; pengguna tinggal menekan kirim.",
                "status" to "succeeded",
            )
        } catch (e: Exception) {
            // Any exception, such as ActivityNotFoundException when no app handles the intent, is
            // reported to the model as a missing app.
            onEvent(AgentEvent.Step("Gagal membuka aplikasi", intent, ok = false))
            mapOf("error" to "Tidak ada aplikasi untuk $intent.", "status" to "failed")
        }
    }
}
