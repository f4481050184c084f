package com.calteto.arka.launcher.miniapps.translator

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.VolumeOff
import androidx.compose.material.icons.automirrored.rounded.VolumeUp
import androidx.compose.material.icons.rounded.DeleteSweep
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.calteto.arka.launcher.miniapps.MiniMarkdown
import com.calteto.arka.launcher.ui.GlassIconButton
import com.calteto.arka.launcher.ui.Orbit
import com.calteto.arka.launcher.ui.hud
import com.calteto.arka.launcher.ui.mono
import com.calteto.arka.launcher.ui.text

// Warna sisi: SAYA bicara bahasa Indonesia, LAWAN bicara bahasa sasaran.
private val Me = Orbit.ice
private val Them = Color(0xFFFFD86B)

/** Tombol bicara sebuah kartu: minta izin mikrofon bila perlu, lalu alihkan rekaman sisi ini. */
private fun startRecording(
    context: Context,
    model: TranslatorViewModel,
    recordPermission: ManagedActivityResultLauncher<String, Boolean>,
    pendingSide: MutableState<Side>,
    target: Side,
) {
    // This is checked on every press, so a permission revoked in system settings is asked for
    // again instead of failing to record.
    val granted = context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) ==
        PackageManager.PERMISSION_GRANTED
    if (granted) {
        model.toggleRecording(target)
    } else {
        // Remember which card asked first. The launcher's result is only a granted flag, so it
        // cannot tell which side to start.
        pendingSide.value = target
        recordPermission.launch(Manifest.permission.RECORD_AUDIO)
    }
}

private fun cancelOrInvoke(model: TranslatorViewModel, action: () -> Unit, state: State<TranslatorState>) {
    // While a recording or translation is running, the same button cancels it, so no new action
    // can start until the model is idle.
    if (state.value.recording != null || state.value.working != null) {
        model.cancel()
    } else {
        action()
    }
}

@Composable
private fun translatorRow(model: TranslatorViewModel, state: State<TranslatorState>) {
    Row(
        Modifier,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Bersihkan percakapan, hanya bila sudah ada giliran.
        if (state.value.turns.isNotEmpty()) {
            GlassIconButton(Icons.Rounded.DeleteSweep,
                contentDescription = "Bersihkan percakapan",
                onClick = model::clear)
        }
        // Saklar "bacakan otomatis".
        val spk = state.value.autoSpeak
        // The icon and its spoken description both come from autoSpeak, so they always agree.
        GlassIconButton(
            if (spk) Icons.AutoMirrored.Rounded.VolumeUp else Icons.AutoMirrored.Rounded.VolumeOff,
            contentDescription = if (spk) "Bacakan otomatis: nyala" else "Bacakan otomatis: mati",
            onClick = model::toggleAutoSpeak,
        )
    }
}

/** Tukar textSide antara SAYA dan LAWAN. */
private fun swapTextSide(model: TranslatorViewModel, state: State<TranslatorState>) {
    // ME becomes THEM. Any other value becomes ME.
    model.setTextSide(if (state.value.textSide == Side.ME) Side.THEM else Side.ME)
}

/** Panduan dwi-arah ringkas. */
@Composable
private fun HowTo(lang: Lang) {
    Column(
        Modifier.fillMaxWidth()
            .hud(RoundedCornerShape(20.dp), Orbit.hull.copy(alpha = 0.85f))
            .padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("CARA PAKAI", style = mono(10.sp, 600, Them, 1.6.sp))
        Step("1", "Tekan **Saya**, bicara bahasa Indonesia, lalu tekan lagi.", Me)
        // The spoken-output wording follows lang.canSpeak, so languages without speech are
        // described as text only.
        Step("2", "ARKA menerjemahkan ke ${lang.label}${if (lang.canSpeak) " dan membacakannya." else " (bahasa ini teks saja)."}", Orbit.bone)
        Step("3", "Lawan bicara menekan **Lawan** dan menjawab dalam ${lang.label}.", Them)
        Text(
            "Ketuk ⤢ di terjemahan untuk menampilkannya besar ke lawan bicara. " +
            "Maks. 30 detik per giliran; semua diproses di HP.",
            style = text(12.sp, alpha = 0.65f),
        )
    }
}

@Composable
private fun Step(num: String, body: String, accent: Color) {
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
        Text(num, style = mono(13.sp, 700, accent, 0.sp), modifier = Modifier.padding(top = 1.dp))
        // Step bodies contain ** markers, so they go through MiniMarkdown.inline instead of being
        // shown as plain text.
        Text(MiniMarkdown.inline(body), style = text(14.sp, alpha = 0.9f))
    }
}
