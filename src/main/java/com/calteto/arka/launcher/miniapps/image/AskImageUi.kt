package com.calteto.arka.launcher.miniapps.image

import android.graphics.Bitmap
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.Send
import androidx.compose.material.icons.rounded.ContentCopy
import androidx.compose.material.icons.rounded.DeleteOutline
import androidx.compose.material.icons.rounded.Image
import androidx.compose.material.icons.rounded.Stop
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.calteto.arka.launcher.miniapps.Header
import com.calteto.arka.launcher.miniapps.LabTextField
import com.calteto.arka.launcher.miniapps.MarkdownText
import com.calteto.arka.launcher.miniapps.MiniAccent
import com.calteto.arka.launcher.miniapps.ModelPhase
import com.calteto.arka.launcher.miniapps.SmallAction
import com.calteto.arka.launcher.miniapps.ThinkingDots
import com.calteto.arka.launcher.ui.GlassChip
import com.calteto.arka.launcher.ui.GlassIconButton
import com.calteto.arka.launcher.ui.Orbit
import com.calteto.arka.launcher.ui.hud
import com.calteto.arka.launcher.ui.mono
import com.calteto.arka.launcher.ui.text

private val Warn = Color(0xFFFFC46B)

@Composable
fun AskImageScreen(onBack: () -> Unit, model: AskImageViewModel = viewModel()) {
    val s by model.state.collectAsStateWithLifecycle()
    val keyboard = LocalSoftwareKeyboardController.current
    // The picker hands back null when the user backs out; then nothing changes.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        uri?.let(model::setImage)
    }
    val pick = { picker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) }
    val ask = { keyboard?.hide(); model.ask() }
    val image = s.image

    Column(
        Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding().imePadding()
            .padding(horizontal = 16.dp).padding(top = 12.dp, bottom = 12.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Header(
            title = "Ask Image",
            subtitle = when (s.phase) {
                ModelPhase.NO_MODEL -> "Model belum diunduh"
                ModelPhase.LOADING -> "Menyiapkan model penglihatan…"
                ModelPhase.READY -> "Offline · ${s.modelLabel}"
            },
            onBack = onBack,
            trailing = {
                if (image != null) {
                    GlassIconButton(Icons.Rounded.Image, "Ganti gambar", pick)
                    GlassIconButton(Icons.Rounded.DeleteOutline, "Bersihkan", ClearAskImageViewModel(model))
                }
            },
        )
        if (image == null) {
            Column(
                Modifier.fillMaxWidth().hud(RoundedCornerShape(22.dp), MiniAccent.copy(alpha = 0.1f), MiniAccent.copy(alpha = 0.45f))
                    .clickable(enabled = !s.preparing, role = Role.Button, onClick = pick).padding(vertical = 28.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Icon(Icons.Rounded.Image, null, Modifier.size(36.dp), tint = MiniAccent)
                Text("Pilih gambar", style = text(16.sp, 700))
                Text("Foto, tangkapan layar, struk, dokumen", style = text(12.sp, alpha = 0.65f))
            }
        } else {
            ZoomImage(image)
        }

        Column(Modifier.weight(1f).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            if (s.preparing) ThinkingDots("Membuka gambar…")
            s.qa.forEach { qa -> Answer(qa.question, qa.answer) { model.copy(qa.answer) } }
            if (s.asking.isNotEmpty()) Answer(s.asking, s.answer, s.firstTokenMs, live = true, model::stop)
            if (s.error.isNotEmpty()) Text(s.error, style = text(13.sp, color = Warn))
        }

        if (image != null) {
            Row(Modifier.horizontalScroll(rememberScrollState()), Arrangement.spacedBy(8.dp)) {
                IMAGE_PROMPTS.forEach { (label, prompt) -> GlassChip(label, onClick = { model.ask(prompt, label) }) }
            }
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Box(Modifier.weight(1f)) {
                    LabTextField(s.question, model::setQuestion,
                        if (s.asking.isNotEmpty()) "ARKA sedang melihat…" else "Tanya tentang gambar ini…", onSend = ask)
                }
                GlassIconButton(Icons.AutoMirrored.Rounded.Send, "Tanya", ask)
            }
        }
    }
}

/** The picked image: pinch to zoom and pan, double tap for 2.5x and back ([ZoomTapGestures]). */
@Composable
private fun ZoomImage(image: Bitmap) {
    val scale = remember(image) { mutableFloatStateOf(1f) }
    val offset = remember(image) { mutableStateOf(Offset.Zero) }
    Image(
        image.asImageBitmap(), "Gambar",
        Modifier.fillMaxWidth().heightIn(max = 300.dp).clip(RoundedCornerShape(18.dp))
            .pointerInput(image) {
                detectTransformGestures { _, pan, zoom, _ ->
                    scale.floatValue = (scale.floatValue * zoom).coerceIn(1f, 5f)
                    offset.value = if (scale.floatValue > 1f) offset.value + pan else Offset.Zero
                }
            }
            .pointerInput(image, ZoomTapGestures(scale, offset))
            .graphicsLayer {
                scaleX = scale.floatValue; scaleY = scale.floatValue
                translationX = offset.value.x; translationY = offset.value.y
            },
    )
}

/** One question with its answer; the live one shows dots until the first words, and a stop action. */
@Composable
private fun Answer(question: String, answer: String, firstTokenMs: Long = 0, live: Boolean = false, onAction: () -> Unit) {
    Column(
        Modifier.fillMaxWidth().hud(RoundedCornerShape(18.dp), Orbit.hullElevated.copy(alpha = 0.92f),
            if (live) MiniAccent.copy(alpha = 0.4f) else Orbit.wire).padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(question, style = text(14.sp, 700, MiniAccent))
        if (answer.isEmpty()) ThinkingDots("Melihat gambar…")
        else SelectionContainer { MarkdownText(answer, style = text(14.sp).copy(lineHeight = 21.sp)) }
        if (firstTokenMs > 0) Text("Token pertama $firstTokenMs ms", style = mono(11.sp))
        if (live) SmallAction(Icons.Rounded.Stop, "Hentikan", onAction) else SmallAction(Icons.Rounded.ContentCopy, "Salin", onAction)
    }
}
