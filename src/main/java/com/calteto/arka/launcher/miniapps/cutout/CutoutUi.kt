package com.calteto.arka.launcher.miniapps.cutout

import android.content.Context
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputScope

/** Bagikan hasil lewat intent dari view model, jika ada. */
internal suspend fun Context.shareCutout(vm: CutoutViewModel) {
    vm.shareIntent()?.let { startActivity(it) }
}

/** Ketukan di kanvas ⇒ tambah/hapus objek pada mask (koordinat dinormalkan 0..1). */
suspend fun PointerInputScope.editorTap(st: CutoutState, vm: CutoutViewModel, bw: Float, bh: Float) {
    detectTapGestures(onTap = { o ->
        if (st.working.isEmpty() && st.result != null) {
            // Dividing by canvas size normalises the tap. coerceIn clamps taps past the edge, e.g.
            // x=1085 on a 1080-wide canvas becomes 1.0.
            vm.tap((o.x / bw).coerceIn(0f, 1f), (o.y / bh).coerceIn(0f, 1f))
        }
    })
}
