package com.calteto.arka.launcher.miniapps.research

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

private fun openUrl(context: Context, url: String) {
    // URLs that isPublicUrl rejects are ignored without any feedback.
    if (!ResearchText.isPublicUrl(url)) return
    runCatching {
        // startActivity throws when no app handles the intent, and a non-Activity context needs
        // FLAG_ACTIVITY_NEW_TASK; failures are dropped silently.
        context.startActivity(
            Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
    }
}

private fun report(r: Research): String = buildString {
    append(r.question).append("\n\n")
    append(r.summary).append('\n')
    // Counted entries with no value are dropped; the range line appears only when stats returns a
    // result.
    ResearchText.stats(r.counted.mapNotNull { it.value })?.let { s ->
        append(
            "\nMedian ${ResearchText.format(s.median, r.rupiah, r.unit)} · rentang " +
                "${ResearchText.format(s.min, r.rupiah, r.unit)}–" +
                "${ResearchText.format(s.max, r.rupiah, r.unit)} (${s.count} sumber)",
        ).append('\n')
    }
    append('\n')
    // Only USEFUL sources are listed, keeping their own numbers, so gaps can appear.
    r.sources.filter { it.state == SrcState.USEFUL }
        .forEach { append("[${it.n}] ${it.url}").append('\n') }
}.trim()

private fun State<ResearchState>.screen(): ResearchState = value

private fun MutableState<Research?>.setShownResearch(value: Research?) {
    this.value = value
}

private fun State<String>.liveBrowserText(): String = value

// Maps a value onto the plot's x axis; an empty range puts it in the middle.
private fun dotPlotX(
    leftPx: Float,
    max: Double,
    min: Double,
    innerPx: Float,
    value: Double,
): Float = leftPx + if (max > min) ((value - min) / (max - min) * innerPx).toFloat() else innerPx / 2
