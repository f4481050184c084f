package com.calteto.arka.launcher.miniapps.reader

import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import java.text.SimpleDateFormat
import java.util.Locale

private val Warn = Color(0xFFFFC46B)
private val Tint = Color(0xFFFF8A5C)
// Date stamp format: d MMM yyyy, HH.mm
private val DATE = SimpleDateFormat("d MMM yyyy, HH.mm", Locale.forLanguageTag("id-ID"))

private val SUGGESTED = listOf("Apa inti utamanya?", "Siapa saja yang terlibat?",
    "Apa kesimpulannya?", "Jelaskan lebih sederhana")

private fun host(url: String): String = runCatching {
    Uri.parse(url).host?.removePrefix("www.")
}.getOrNull() ?: ""

@Composable
fun ReaderScreen(
    onClose: () -> Unit,
    /* the shared text/URL to receive, if any */
    shared: String?,
    onSharedHandled: () -> Unit,
    vm: ReaderViewModel = viewModel(),
) {
        val state by vm.state.collectAsStateWithLifecycle()

        // hand a shared item to the view model once, then report it handled
        shared?.let {
            // Keyed on the text itself, so the same string is not delivered again on
            // recomposition, but a different one is.
            LaunchedEffect(it) { vm.receiveShared(it); onSharedHandled() }
        }

        BackHandler {
            if (!vm.back()) onClose()   // nothing left to go back to → close
        }

        /* keep the screen on while working, asking or speaking */
        val view = LocalView.current
        // Any one of the three conditions keeps the display awake.
        val keepOn = state.screen == ReaderScreen.WORK || state.asking.isNotEmpty() || state.speaking
        DisposableEffect(keepOn) {
            view.keepScreenOn = keepOn
            // Disposal runs whenever keepOn changes as well as on leaving, so the flag is cleared
            // before the next effect sets it again, and is never left on after this screen goes
            // away.
            onDispose { view.keepScreenOn = false }
        }

        Column(
            modifier = Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .navigationBarsPadding()
                .imePadding()
                .padding(horizontal = 16.dp, vertical = 0.dp)
                .padding(top = 12.dp, bottom = 12.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            when (state.screen) {
                ReaderScreen.HOME -> Home(state, vm, onClose)
                ReaderScreen.WORK -> Working(state, vm)
                // With no current item the result screen draws nothing.
                ReaderScreen.RESULT -> state.current?.let { Result(state, it, vm) }
            }
        }
}

// ── status ──────────

private fun status(s: ReaderState): String = when (s.phase) {
    ReaderPhase.LOADING -> "Memuat ${s.modelLabel}…"
    ReaderPhase.NO_MODEL -> "Model belum diunduh"
    ReaderPhase.READY -> "Offline · ${s.modelLabel}"
}
