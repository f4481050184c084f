package com.calteto.arka

import android.os.SystemClock
import android.util.Log
import kotlinx.coroutines.flow.update

/**
 * Partial LLM → balon live + buffer kalimat untuk TTS. Selesai → deteksi leak tool-call di balasan,
 * pulihkan bila ada, baru finishTurnIfSilent.
 */
internal suspend fun ArkaViewModel.onLlmPartial(partial: String, done: Boolean) {
    if (partial.isNotEmpty()) {
        // Zero means unset, so only the first non-empty partial of the turn stamps it.
        if (firstTokenAt == 0L) firstTokenAt = SystemClock.elapsedRealtime()
        chunkCount++
        appendReply(partial)
        sentenceBuffer.append(partial)
        val (sentences, rest) = ArkaText.takeSentences(sentenceBuffer.toString())
        // Keep only the unfinished tail so later partials can complete it.
        sentenceBuffer = StringBuilder(rest)
        sentences.forEach { speakSentence(it) }
    }
    if (!done) return
    val full = _uiState.value.messages.firstOrNull { it.id == currentReplyId }?.text.orEmpty()
    // Sedang dalam pemulihan (recovering=true) → jangan parse leak lagi.
    val leaks = if (recovering) emptyList() else ArkaLeak.parse(full, toolSpecs())
    if (leaks.isNotEmpty()) {
        // Returns before flushing the buffer, clearing llmRunning or calling finishTurnIfSilent.
        recoverLeak(leaks)
        return
    }
    val left = sentenceBuffer.toString().trim()
    sentenceBuffer = StringBuilder()
    // Speak any tail that has no sentence end.
    if (left.isNotEmpty()) speakSentence(left)
    llmRunning = false // turn LLM selesai
    // throughput — pakai chunkCount sbg perkiraan token, hanya bila durasi > 200ms.
    if (firstTokenAt > 0L && chunkCount > 1) {
        // Seconds since the first token. For example, 30 chunks over 1.5 s gives 20 tok/s.
        val β = (SystemClock.elapsedRealtime() - firstTokenAt) / 1000f
        if (β > 0.2f) {
            _uiState.update { it.copy(metrics = it.metrics.copy(tokPerSec = chunkCount / β)) }
            Log.d("ArkaViewModel", "Turn: first token after ${firstTokenAt - turnStart} ms, ${"%.1f".format(chunkCount / β)} tok/s")
        }
    }
    finishTurnIfSilent()
}
