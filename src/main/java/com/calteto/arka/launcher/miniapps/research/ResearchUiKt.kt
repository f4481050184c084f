@file:JvmName("ResearchUiKt")

package com.calteto.arka.launcher.miniapps.research

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.Send
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.calteto.arka.launcher.miniapps.ModelPhase
import com.calteto.arka.launcher.miniapps.ConfirmDialog
import com.calteto.arka.launcher.miniapps.Header
import com.calteto.arka.launcher.miniapps.LabTextField
import com.calteto.arka.launcher.ui.GlassIconButton
import com.calteto.arka.launcher.ui.text

private val Tint = Color(0xFF8CF5C8)
private val Warn = Color(0xFFFFC46B)
private val EXAMPLES = listOf(
    "Harga beras premium per kg sekarang",
    "Syarat membuat paspor baru 2026",
    "Perbedaan BPJS kelas 1, 2, dan 3",
)

@Composable
fun ResearchScreen(onClose: () -> Unit, model: ResearchViewModel = viewModel()) {
    val state by model.state.collectAsStateWithLifecycle()
    val context = LocalContext.current
    val keyboard = LocalSoftwareKeyboardController.current
    var confirmDeleteResearch by remember { mutableStateOf<Research?>(null) }
    val current = state.current
    // Keyed on current so the handler sees the latest value: back first closes an open research
    // and only leaves the screen from the home list.
    val onBack = remember(current, model, onClose) {
        {
            if (current != null) {
                model.close()
            } else {
                onClose()
            }
        }
    }
    BackHandler(onBack = onBack)

    // System bar and keyboard insets come before the 16dp padding, so that padding sits inside the
    // safe area and the input row stays above the keyboard.
    Column(
        Modifier
            .fillMaxSize()
            .statusBarsPadding()
            .navigationBarsPadding()
            .imePadding()
            .padding(horizontal = 16.dp)
            .padding(top = 12.dp, bottom = 12.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Header(
            "Riset",
            when (state.phase) {
                ModelPhase.READY -> "Web + ${state.modelLabel}"
                ModelPhase.LOADING -> "Menyiapkan model…"
                ModelPhase.NO_MODEL -> "Model belum diunduh"
            },
            onBack,
            {
                if (current != null && !state.running) {
                    // The add button shows only for an open, finished research; closing it returns
                    // to the home list, where a new one can be started.
                    val onNew = remember(model) { model::close }
                    GlassIconButton(Icons.Rounded.Add, "Riset baru", onNew)
                }
            },
        )

        // The live browser view appears only while a run is in progress.
        if (state.running) LiveBrowser(model, state)

        val scroll = rememberScrollState()
        // Keep the newest follow-up in view once the answer has settled.
        LaunchedEffect(current?.followUps?.size, state.answer.length) {
            // The effect restarts when the follow-up count or answer length changes, but scrolls
            // only once the run has stopped and there is a pending question or at least one
            // follow-up.
            if (current != null && !state.running &&
                (state.asking.isNotEmpty() || current.followUps.isNotEmpty())
            ) scroll.animateScrollTo(scroll.maxValue)
        }

        // weight(1f) gives the scrolling content all leftover height, which keeps the input row
        // pinned at the bottom.
        Column(
            Modifier.weight(1f).verticalScroll(scroll),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            if (current == null) {
                // Picking a saved research on the home list opens the delete confirmation rather
                // than the result.
                val onSelect = remember {
                    { r: Research -> confirmDeleteResearch = r }
                }
                val onNewResearch = remember(keyboard, model) {
                    {
                        keyboard?.hide()
                        model.start()
                    }
                }
                Home(state, model, onSelect, onNewResearch)
            } else {
                Result(context, state, current, model)
            }
            if (state.error.isNotEmpty()) {
                Text(state.error, modifier = Modifier.padding(horizontal = 6.dp), style = text(13.sp, color = Warn))
            }
            Spacer(Modifier.size(4.dp))
        }

        // Follow-up input appears only for an open research that is not running; the field's send
        // action and the button both hide the keyboard before asking.
        if (current != null && !state.running) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.weight(1f)) {
                    val onQuestionChange = remember(model) { model::setQuestion }
                    val label = if (state.asking.isNotEmpty()) {
                        "ARKA sedang membaca…"
                    } else {
                        "Tanya lanjut dari sumber ini…"
                    }
                    val onAsk = remember(keyboard, model) {
                        {
                            keyboard?.hide()
                            model.ask()
                        }
                    }
                    LabTextField(
                        state.question,
                        onQuestionChange,
                        label,
                        onSend = onAsk,
                    )
                }
                val onSend = remember(keyboard, model) {
                    {
                        keyboard?.hide()
                        model.ask()
                    }
                }
                GlassIconButton(Icons.AutoMirrored.Rounded.Send, "Tanya", onSend)
            }
        }
    }

    // Both dismissing and confirming clear the pending research, so the dialog closes either way.
    confirmDeleteResearch?.let { r ->
        val deleteResearch = remember(model, r) {
            {
                model.delete(r)
                confirmDeleteResearch = null
            }
        }
        ConfirmDialog(
            "Hapus riset ini?",
            "\"${r.question}\" beserta catatan dan teks sumbernya dihapus dari HP.",
            "Hapus",
            onDismiss = { confirmDeleteResearch = null },
            onConfirm = deleteResearch,
        )
    }
}
