package com.calteto.arka.launcher.miniapps.research

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext

/**
 * Grounded follow-up over the saved sources, without rebuilding them. Retrieve the passages from
 * the saved page texts that best match [q] ([ResearchText.passages]), ask once, record the Q&A
 * and persist it through the [ResearchStore].
 */
internal suspend fun ResearchViewModel.askFollowUp(research: Research, q: String) {
    try {
        // Only sources marked USEFUL or IRRELEVANT are searched; sources in any other state are
        // left out.
        val usable = research.sources
            .filter { it.state == SrcState.USEFUL || it.state == SrcState.IRRELEVANT }
            .map { it.n }.toSet()
        val passages = withContext(Dispatchers.IO) { passagesFor(research, q, usable) }
        // With no matching passage, a fixed reply is given and the model is never called.
        val ans = if (passages.isEmpty()) {
            "Tidak ada bagian sumber yang membahas itu. Mulai riset baru untuk mencarinya di web."
        } else {
            // Partial output streams into state.answer, which the finally block clears.
            val raw = ai.generate(ResearchPrompts.followUp(research.question, q, passages),
                maxTokens = 450, temperature = 0.2, onPartial = { a -> _state.update { it.copy(answer = a) } })
            // Keep only the citations that actually exist among the passages.
            ResearchText.cleanCitations(raw, passages.map { it.first }.toSet())
        }
        update { it.copy(followUps = it.followUps + FollowUp(q, ans)) }
        val current = _state.value.current
        if (current != null) {
            withContext(Dispatchers.IO) { store.save(current) }
        }
    } catch (e: Exception) {
        // Cancellation is rethrown so a cancelled coroutine is not shown as an error.
        if (e is CancellationException) throw e
        _state.update { it.copy(error = "Gagal menjawab: ${e.message}") }
    } finally {
        // Runs after success, failure or cancellation, so no stale status or partial answer
        // remains.
        _state.update { it.copy(status = "", answer = "") }
    }
}

private suspend fun ResearchViewModel.passagesFor(
    research: Research, q: String, usable: kotlin.collections.Set<Int>,
): List<Pair<Int, String>> {
    val texts = store.texts(research.id).filterKeys { it in usable }
    return ResearchText.passages(texts, q, 4)
}
