/*
 * Holds the state for asking a vision model about one picked image. Setup loads the model.
 * setImage decodes the picture off the main thread into a bitmap for display and TGA bytes for the
 * model. ask streams a reply into answer and appends the finished pair to qa. Only one answer runs
 * at a time, and a new image or clear cancels it along with ai.
 */
package com.calteto.arka.launcher.miniapps.image

import android.app.Application
import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.calteto.arka.launcher.miniapps.Media
import com.calteto.arka.launcher.miniapps.MiniAi
import com.calteto.arka.launcher.miniapps.ModelPhase
import com.calteto.arka.launcher.miniapps.copyText
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

class AskImageViewModel(app: Application) : AndroidViewModel(app) {
    private val context = app.applicationContext
    internal val ai = MiniAi(app)

    internal val _state = MutableStateFlow(AskImageState())
    val state: StateFlow<AskImageState> = _state

    private var job: Job? = null
    private var loadJob: Job? = null

    /** Gambar TGA yang diberikan ke model sebagai lampiran. */
    private var tga: ByteArray? = null

    /**
     * Loads the model with vision off the main thread; if that throws, the message goes into error
     * and phase is still set to READY.
     */
    init {
        viewModelScope.launch(Dispatchers.Default) {
            val phase = try { ai.ensureLoaded(vision = true) } catch (e: Exception) {
                _state.update { it.copy(error = "Gagal memuat penglihatan model: ${e.message}") }; ModelPhase.READY
            }
            _state.update { it.copy(phase = phase, modelLabel = ai.label) }
        }
    }

    fun setImage(uri: Uri) {
        job?.cancel(); ai.cancel()
        _state.update { it.copy(preparing = true, qa = emptyList(), asking = "", answer = "", error = "") }
        loadJob?.cancel()
        loadJob = viewModelScope.launch(Dispatchers.Default) {
            try {
                val bmp = Media.loadBitmap(context, uri)
                val data = Media.tga(bmp)
                withContext(Dispatchers.Main) {
                    tga = data
                    _state.update { it.copy(image = bmp, preparing = false) }
                }
            } catch (e: CancellationException) {
                // Rethrown so that a load cancelled by a newer setImage or by clear shows no
                // error.
                throw e
            } catch (e: Exception) {
                _state.update { it.copy(preparing = false, error = "Gambar tidak bisa dibuka: ${e.message}") }
            }
        }
    }

    fun setQuestion(v: String) = _state.update { it.copy(question = v) }

    /**
     * shown is the text displayed in the chat, so a quick prompt can display its label while a
     * longer prompt is sent; it defaults to question.
     */
    fun ask(question: String = _state.value.question, shown: String = question) {
        val t = tga ?: return
        val q = question.trim()
        // Does nothing without prepared image bytes, on a blank question, before the model is
        // READY, or while an answer is still streaming.
        if (q.isEmpty() || _state.value.phase != ModelPhase.READY || job?.isActive == true) return
        _state.update { it.copy(question = "", asking = shown.trim(), answer = "", firstTokenMs = 0L, error = "") }
        val start = System.currentTimeMillis()
        job = viewModelScope.launch(Dispatchers.Default) {
            try {
                val prompt = "$q\nJawab dalam bahasa Indonesia, jelas dan ringkas. Boleh memakai daftar atau tabel sederhana bila membantu."
                // Each partial replaces answer. firstTokenMs is set only on the first partial: a
                // first chunk 850 ms after start stores 850, and later chunks keep it.
                val reply = ai.generate(prompt, 500, images = listOf(t), onPartial = { partial ->
                    _state.update { it.copy(answer = partial, firstTokenMs = if (it.firstTokenMs == 0L) System.currentTimeMillis() - start else it.firstTokenMs) }
                })
                // The stored question is the displayed asking text, not the full prompt.
                _state.update { it.copy(qa = it.qa + ImageQA(it.asking, reply.trim()), asking = "", answer = "") }
            } catch (e: CancellationException) {
                // A stopped answer is dropped without adding to qa.
                _state.update { it.copy(asking = "", answer = "") }
            } catch (e: Exception) {
                _state.update { it.copy(asking = "", answer = "", error = e.message ?: "Gagal menjawab.") }
            }
        }
    }

    fun stop() { job?.cancel(); ai.cancel() }
    fun copy(text: String) = copyText(context, text)

    fun clear() {
        // Nulling tga makes ask return early until another image is set.
        stop(); loadJob?.cancel(); tga = null
        _state.update { it.copy(image = null, preparing = false, question = "", qa = emptyList(), asking = "", answer = "", error = "") }
    }

    override fun onCleared() { job?.cancel(); ai.release(); super.onCleared() }
}
