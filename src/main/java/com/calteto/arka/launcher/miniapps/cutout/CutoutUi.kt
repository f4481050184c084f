/*
 * Renders the background-removal screen from the view model's single state flow and forwards user
 * actions to it. The body switches between a model download card, camera and gallery pickers, and
 * the mask editor, and it shows the sticker tray only while the phase is READY. Picker results,
 * taps and button presses call view model methods, which update CutoutState, and the screen
 * recomposes from that. Only the pending camera URI and the sticker awaiting delete confirmation
 * live in local Compose state.
 */
package com.calteto.arka.launcher.miniapps.cutout

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.Undo
import androidx.compose.material.icons.rounded.AddPhotoAlternate
import androidx.compose.material.icons.rounded.AutoFixHigh
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Download
import androidx.compose.material.icons.rounded.Image
import androidx.compose.material.icons.rounded.Pause
import androidx.compose.material.icons.rounded.PhotoCamera
import androidx.compose.material.icons.rounded.Save
import androidx.compose.material.icons.rounded.Share
import androidx.compose.material.icons.rounded.StickyNote2
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.FileProvider
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.calteto.arka.launcher.miniapps.ConfirmDialog
import com.calteto.arka.launcher.miniapps.Header
import com.calteto.arka.launcher.miniapps.HfAssets
import com.calteto.arka.launcher.miniapps.SmallAction
import com.calteto.arka.launcher.miniapps.ThinkingDots
import com.calteto.arka.launcher.ui.GlassIconButton
import com.calteto.arka.launcher.ui.Orbit
import com.calteto.arka.launcher.ui.hud
import com.calteto.arka.launcher.ui.mono
import com.calteto.arka.launcher.ui.text
import kotlinx.coroutines.launch
import java.io.File

/**
 * Accent colour used for the download card, pills, selected emoji and progress fill.
 */
private val Tint = Color(0xFFFF7AD9)
/**
 * Amber is used only for the error line.
 */
private val Warn = Color(0xFFFFC46B)
/**
 * Emoji choices for the next sticker. The first entry equals StickerPack.DEFAULT_EMOJI, so it is
 * highlighted on first open.
 */
private val EMOJIS = listOf("✨", "😂", "😍", "👍", "🙏", "😎", "🥳", "😭")

/**
 * Screen entry point. onBack leaves the mini app, but back with a photo loaded only clears the
 * photo. The default model comes from viewModel(), so it survives configuration changes.
 */
@Composable
fun CutoutScreen(onBack: () -> Unit, model: CutoutViewModel = viewModel()) {
    // collectAsStateWithLifecycle stops collecting while the lifecycle is below STARTED, so a
    // hidden screen does not recompose on download progress.
    val ui by model.state.collectAsStateWithLifecycle()
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // TakePicture reports only success, not the file, so the target URI is kept here.
    // rememberSaveable keeps it across an activity recreation while the camera app is in front.
    val pendingCamera = rememberSaveable { mutableStateOf<Uri?>(null) }
    // Holds the sticker waiting for delete confirmation. A non-null value shows the dialog at the
    // end of the screen.
    var deleteSticker by remember { mutableStateOf<File?>(null) }

    // The picker returns null on cancel, which is ignored.
    val pickGallery = rememberLauncherForActivityResult(
        ActivityResultContracts.PickVisualMedia(),
    ) { uri: Uri? -> if (uri != null) model.setImage(uri) }
    // On success the saved URI is read back from pendingCamera. On cancel or failure nothing
    // changes.
    val pickCamera = rememberLauncherForActivityResult(
        ActivityResultContracts.TakePicture(),
    ) { ok -> if (ok) pendingCamera.value?.let(model::setImage) }
    // Hasil WhatsApp dipantulkan sebagai notice, bukan dibiarkan menghilang.
    val addStickers = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) { r ->
        model.note(
            if (r.resultCode == Activity.RESULT_OK) "Paket Stiker ARKA ada di WhatsApp."
            else "Paket tidak ditambahkan (dibatalkan atau ditolak WhatsApp).",
        )
    }

    // System back mirrors the header back arrow. With a photo it returns to the pickers via
    // clear(), otherwise it leaves.
    BackHandler { if (ui.photo != null) model.clear() else onBack() }

    Column(
        Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding()
            .padding(horizontal = 16.dp).padding(top = 12.dp, bottom = 12.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // The subtitle follows the phase. CHECKING and NEED_DOWNLOAD both show the not-downloaded
        // text.
        Header(
            "Hapus Latar",
            when (ui.phase) {
                CutoutPhase.READY -> "Offline · ormbg + MagicTouch"
                CutoutPhase.DOWNLOADING -> "Mengunduh model…"
                else -> "Model belum diunduh"
            },
            { if (ui.photo != null) model.clear() else onBack() },
        ) {
            // The picker cards disappear once a photo is loaded, so this header button is how
            // another photo is picked.
            if (ui.photo != null) {
                GlassIconButton(Icons.Rounded.AddPhotoAlternate, "Foto lain", { gallery(pickGallery) })
            }
        }

        // weight(1f) gives the scrolling middle all the space left by the header and the bottom
        // action row.
        Column(
            Modifier.weight(1f).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // Branch order matters. The download card wins over everything, then come the pickers
            // when no photo exists, else the editor.
            when {
                ui.phase == CutoutPhase.NEED_DOWNLOAD || ui.phase == CutoutPhase.DOWNLOADING ->
                    Download(ui, model::download, model::pauseDownload)
                ui.photo == null -> {
                    Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                        BigSource(Icons.Rounded.PhotoCamera, "Kamera", "Foto langsung", Modifier.weight(1f)) {
                            camera(context, pickCamera, pendingCamera)
                        }
                        BigSource(Icons.Rounded.Image, "Galeri", "Pilih foto", Modifier.weight(1f)) {
                            gallery(pickGallery)
                        }
                    }
                    // While setImage decodes, photo is still null, so its busy text shows here
                    // under the pickers instead of over the editor.
                    if (ui.busy.isNotEmpty()) ThinkingDots(ui.busy)
                    Tips()
                }
                else -> Editor(ui, model)
            }

            // The sticker tray and its add button appear only when the models are ready.
            if (ui.phase == CutoutPhase.READY) {
                Stickers(ui, { deleteSticker = it }, {
                    // Checks run in order so the note names the first blocker: a missing app, then
                    // fewer than StickerPack.MIN stickers, then a launch that can still fail.
                    when {
                        !StickerPack.whatsAppInstalled(context) ->
                            model.note("WhatsApp tidak terpasang di HP ini.")
                        ui.stickers.size < StickerPack.MIN ->
                            model.note("Buat minimal 3 stiker dulu.")
                        else -> try {
                            // The result comes back through addStickers, which turns it into a
                            // status note.
                            addStickers.launch(StickerPack.addToWhatsApp(context))
                        } catch (_: ActivityNotFoundException) {
                            // Thrown when no installed activity handles the sticker intent action.
                            model.note("WhatsApp versi ini tidak mendukung paket stiker dari aplikasi lain.")
                        }
                    }
                })
            }
            // status and error are independent, so both can show at once.
            if (ui.status.isNotEmpty()) Text(
                ui.status, Modifier.padding(horizontal = 6.dp),
                style = text(13.sp, color = Orbit.lime),
            )
            if (ui.error.isNotEmpty()) Text(ui.error, Modifier.padding(horizontal = 6.dp), style = text(13.sp, color = Warn))
            Spacer(Modifier.size(4.dp))
        }

        // Save, share and sticker actions need a computed result. They stay pinned below the
        // scroll area.
        if (ui.result != null) Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            SmallAction(Icons.Rounded.Save, "Simpan PNG", model::savePng)
            SmallAction(Icons.Rounded.Share, "Bagikan") {
                // shareIntent is suspending, so it runs in the composition scope. Nothing starts
                // when there is no trimmed result.
                scope.launch { context.shareCutout(model) }
            }
            // An empty weighted box pushes the sticker button to the right edge.
            Box(Modifier.weight(1f))
            Text(
                "Jadikan stiker", Modifier.clip(CircleShape).background(Orbit.lime)
                    .clickable(role = Role.Button, onClick = model::makeSticker)
                    .padding(horizontal = 16.dp, vertical = 10.dp),
                style = text(14.sp, weight = 700, color = Orbit.onLime),
            )
        }
    }

    // Dismiss only clears the pending file. Confirm deletes through the view model, then closes
    // the dialog.
    deleteSticker?.let { file ->
        ConfirmDialog(
            "Hapus stiker ini?",
            "Stiker dihapus dari paket Stiker ARKA. Di WhatsApp ikut hilang " +
                "setelah paket diperbarui.",
            "Hapus", { deleteSticker = null },
        ) { model.deleteSticker(file); deleteSticker = null }
    }
}

/**
 * Limits the system photo picker to images.
 */
private fun gallery(launcher: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>) {
    launcher.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
}

/**
 * The URI is stored before launching so the result callback can find it.
 */
private fun camera(context: Context, launcher: ManagedActivityResultLauncher<Uri, Boolean>, pending: MutableState<Uri?>) {
    val uri = cameraUri(context)
    pending.value = uri
    launcher.launch(uri)
}

/**
 * Every shot reuses cache/camera/potong.jpg, replacing the previous capture. The authority string
 * is the same one shareIntent uses.
 */
private fun cameraUri(context: Context): Uri {
    val dir = File(context.cacheDir, "camera").apply { mkdirs() }
    return FileProvider.getUriForFile(context, context.packageName + ".files", File(dir, "potong.jpg"))
}

/**
 * Card for NEED_DOWNLOAD and DOWNLOADING. One button starts, resumes or pauses.
 */
@Composable
private fun Download(state: CutoutState, onDownload: () -> Unit, onPause: () -> Unit) {
    Column(
        Modifier.fillMaxWidth()
            .hud(RoundedCornerShape(22.dp), fill = Orbit.hull.copy(alpha = 0.88f), stroke = Tint.copy(alpha = 0.4f))
            .padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Icon(Icons.Rounded.AutoFixHigh, null, Modifier.size(32.dp), tint = Tint)
        // The size shown is state.total, the combined byte count of both assets.
        Text(
            "Unduh model sekali (${HfAssets.gb(state.total)})",
            style = text(16.sp, weight = 700),
        )
        Text(
            "ormbg memisahkan objek utama dari latar dengan tepi halus; " +
                "MagicTouch memilih objek yang kamu ketuk. Setelah itu semua offline.",
            style = text(13.sp, alpha = 0.75f),
        )
        // Progress also shows while paused with partial bytes, so the user sees what a resume
        // keeps.
        if (state.phase == CutoutPhase.DOWNLOADING || state.downloaded > 0L) {
            Box(
                Modifier.fillMaxWidth().height(8.dp).clip(CircleShape).background(Orbit.wire),
            ) {
                // The fill width is the downloaded fraction, clamped to 0..1.
                Box(
                    Modifier.fillMaxWidth((state.downloaded.toFloat() / state.total).coerceIn(0f, 1f))
                        .height(8.dp).clip(CircleShape).background(Tint),
                )
            }
            // Speed is in bytes per second. Integer division by 100_000 and then by 10.0 keeps one
            // decimal: 2_345_678 becomes 23, then 2.3, shown as "2,3 MB/dtk" with a decimal comma.
            Text(
                "${HfAssets.gb(state.downloaded)} / ${HfAssets.gb(state.total)}" +
                    if (state.phase == CutoutPhase.DOWNLOADING && state.speed > 0)
                        " · ${state.speed / 100_000 / 10.0} MB/dtk".replace('.', ',') else "",
                style = mono(11.sp, weight = 500, color = Orbit.mist, letterSpacing = 0.sp),
            )
        }
        // Satu tombol yang meniadakan dirinya sendiri: unduhan jalan diganti jeda.
        if (state.phase == CutoutPhase.DOWNLOADING)
            // After a pause, downloaded > 0 switches the other button's label to resume.
            SmallAction(Icons.Rounded.Pause, "Jeda", onPause)
        else
            SmallAction(
                Icons.Rounded.Download,
                if (state.downloaded > 0) "Lanjutkan unduhan" else "Unduh",
                onDownload,
            )
    }
}

/**
 * Static usage hints shown under the pickers.
 */
@Composable
private fun Tips() {
    Column(
        Modifier.fillMaxWidth()
            .hud(RoundedCornerShape(20.dp), fill = Orbit.hull.copy(alpha = 0.8f))
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text("CARA PAKAI", style = mono(10.sp, weight = 600, color = Tint, letterSpacing = 1.6.sp))
        Text(
            "1. Pilih foto: latar dihapus otomatis.",
            style = text(13.sp, alpha = 0.8f),
        )
        Text(
            "2. Kurang pas? Ketuk objek dengan mode Tambah, Buang, atau Hanya ini.",
            style = text(13.sp, alpha = 0.8f),
        )
        Text(
            "3. Simpan PNG transparan, bagikan, atau jadikan stiker WhatsApp.",
            style = text(13.sp, alpha = 0.8f),
        )
        Text(
            "Foto diproses di HP, tidak dikirim ke mana pun.",
            style = text(12.sp, alpha = 0.6f),
        )
    }
}

/**
 * Shows the photo or its cutout on a checker background and routes taps, mode, undo, outline and
 * emoji choices to the view model.
 */
@Composable
private fun Editor(state: CutoutState, model: CutoutViewModel) {
    // Nothing renders without a photo. CutoutScreen only reaches here once a photo exists.
    val photo = state.photo ?: return
    // The original photo is shown until segmentation produces a result.
    val shown = state.result ?: photo
    // The box aspect equals the image aspect, so ContentScale.Fit fills it exactly. A tap position
    // divided by the box size then maps directly to bitmap fractions.
    val imageAspect = photo.width.toFloat() / photo.height
    // Ketukan dipetakan ke ruang bitmap dari ukuran kotak nyata.
    BoxWithConstraints(
        Modifier.fillMaxWidth().aspectRatio(imageAspect)
            .clip(RoundedCornerShape(20.dp))
            .checker(),
    ) {
        // Pixel size of the box, passed to editorTap for normalizing.
        val boxW = constraints.maxWidth.toFloat()
        val boxH = constraints.maxHeight.toFloat()
        // pointerInput is keyed on state, so the tap handler restarts with the latest state
        // whenever it changes. This means editorTap never checks a stale busy or result.
        Image(
            shown.asImageBitmap(),
            contentDescription = "Hasil potongan. Ketuk objek untuk memilih.",
            Modifier.fillMaxSize().pointerInput(state, model, boxW, boxH) { editorTap(state, model, boxW, boxH) },
            contentScale = ContentScale.Fit,
        )
        // A dim overlay with progress covers the image while any operation runs, and editorTap
        // ignores taps meanwhile.
        if (state.busy.isNotEmpty()) Box(
            Modifier.fillMaxSize().background(Orbit.void.copy(alpha = 0.55f)),
            contentAlignment = Alignment.Center,
        ) {
            Box(
                Modifier
                    .hud(RoundedCornerShape(16.dp), fill = Orbit.hull.copy(alpha = 0.95f), stroke = Tint.copy(alpha = 0.4f))
                    .padding(14.dp),
            ) { ThinkingDots(state.busy) }
        }
    }

    // Edit controls stay hidden until the first mask exists.
    if (state.result == null) return

    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("KETUK =", style = mono(10.sp, weight = 600, color = Tint, letterSpacing = 1.2.sp))
        // remember keyed on model and mode keeps each pill's lambda instance stable across
        // recompositions.
        TouchMode.entries.forEach { mode ->
            Pill(mode.label, selected = state.mode == mode, onClick = remember(model, mode) { { model.setMode(mode) } })
        }
        Box(Modifier.weight(1f))
        // The undo icon appears only while the view model's undo stack is non-empty.
        if (state.canUndo) GlassIconButton(Icons.AutoMirrored.Rounded.Undo, "Urungkan", model::undo, 40.dp)
    }
    // Coverage is the share of mask values at least 0.5, so 0.4237 shows as 42%. The time works
    // the same way as speed: 1234 ms becomes 12, then 1.2, shown as "1,2 dtk". undo passes 0, so
    // the time is hidden after undoing.
    Text(
        "Objek ${(state.coverage * 100).toInt()}% dari foto" +
            if (state.grabMs > 0) " · ${state.grabMs / 100 / 10.0} dtk".replace('.', ',') else "",
        Modifier.padding(horizontal = 6.dp), style = mono(10.sp, weight = 500, color = Orbit.mist, letterSpacing = 0.sp),
    )

    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // The toggle inverts the value from the current state snapshot.
        Pill("Garis putih", selected = state.outline, onClick = { model.setOutline(!state.outline) })
        Row(
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            modifier = Modifier.horizontalScroll(rememberScrollState()),
        ) {
            // The selected emoji gets a tinted circle. The choice applies to the next sticker
            // made.
            EMOJIS.forEach { emoji ->
                Box(
                    Modifier.size(36.dp).clip(CircleShape)
                        .background(if (state.emoji == emoji) Tint.copy(alpha = 0.35f) else Color.Transparent)
                        .clickable(onClickLabel = "Emoji $emoji", role = Role.Button) { model.setEmoji(emoji) },
                    contentAlignment = Alignment.Center,
                ) { Text(emoji, style = text(18.sp)) }
            }
        }
    }
}

/**
 * Tray of saved stickers with per-sticker delete buttons and the add-to-pack button.
 */
@Composable
private fun Stickers(state: CutoutState, onRemove: (File) -> Unit, onAdd: () -> Unit) {
    Column(
        Modifier.fillMaxWidth()
            .hud(RoundedCornerShape(20.dp), fill = Orbit.hull.copy(alpha = 0.85f))
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Rounded.StickyNote2, null, Modifier.size(18.dp), tint = Tint)
            // 30 here is the same limit as StickerPack.MAX.
            Text(
                "  PAKET STIKER ARKA · ${state.stickers.size}/30",
                Modifier.weight(1f),
                style = mono(10.sp, weight = 600, color = Tint, letterSpacing = 1.4.sp),
            )
        }
        if (state.stickers.isEmpty()) Text(
            "Belum ada stiker. Potong objek dari foto lalu ketuk Jadikan stiker.",
            style = text(13.sp, alpha = 0.65f),
        ) else {
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                modifier = Modifier.horizontalScroll(rememberScrollState()),
            ) {
                // Decoding is remembered per path and modification time, so a rewritten file is
                // decoded again. Decoding runs on the composition thread.
                state.stickers.forEach { file ->
                    val bitmap = remember(file.path, file.lastModified()) {
                        BitmapFactory.decodeFile(file.path)
                    }
                    Box(
                        Modifier.size(72.dp).clip(RoundedCornerShape(14.dp)).checker(),
                    ) {
                        // decodeFile returns null for an unreadable file. The tile then shows only
                        // the checker.
                        bitmap?.let {
                            Image(
                                it.asImageBitmap(), "Stiker", Modifier.fillMaxSize(),
                                contentScale = ContentScale.Fit,
                            )
                        }
                        // Tapping here only asks for confirmation through onRemove.
                        Box(
                            Modifier.align(Alignment.TopEnd)
                                .size(24.dp).clip(CircleShape).background(Orbit.void.copy(alpha = 0.7f))
                                .clickable(onClickLabel = "Hapus stiker", role = Role.Button) { onRemove(file) },
                            contentAlignment = Alignment.Center,
                        ) {
                            Icon(Icons.Rounded.Close, "Hapus", Modifier.size(14.dp), tint = Color.White)
                        }
                    }
                }
            }
            // The button stays clickable below StickerPack.MIN, greyed out, so a tap can explain
            // what is missing.
            Text(
                "Tambah ke WhatsApp",
                Modifier.clip(CircleShape)
                    .background(if (state.stickers.size >= StickerPack.MIN) Color(0xFF25D366) else Orbit.wire)
                    .clickable(role = Role.Button) { onAdd() }
                    .padding(horizontal = 16.dp, vertical = 10.dp),
                style = text(14.sp, weight = 700, color = if (state.stickers.size >= StickerPack.MIN) Orbit.onLime else Orbit.mist),
            )
        }
    }
}

/**
 * Selectable chip. Selected uses the accent fill with dark text.
 */
@Composable
private fun Pill(label: String, selected: Boolean, onClick: () -> Unit) {
    Text(
        label,
        Modifier.clip(CircleShape)
            .background(if (selected) Tint else Orbit.hullElevated)
            .clickable(role = Role.Button) { onClick() }
            .padding(horizontal = 12.dp, vertical = 7.dp),
        style = text(13.sp, weight = 600, color = if (selected) Orbit.onLime else Orbit.bone),
    )
}

/**
 * Large tappable card for one photo source.
 */
@Composable
private fun BigSource(icon: ImageVector, title: String, subtitle: String, modifier: Modifier, onClick: () -> Unit) {
    Column(
        modifier
            .hud(RoundedCornerShape(22.dp), fill = Tint.copy(alpha = 0.12f), stroke = Tint.copy(alpha = 0.45f))
            .clickable(role = Role.Button) { onClick() }
            .padding(vertical = 22.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(icon, null, Modifier.size(34.dp), tint = Tint)
        Text(title, style = text(16.sp, weight = 700))
        Text(subtitle, style = text(12.sp, alpha = 0.65f))
    }
}

/** Pola kotak-kotak gelap agar bagian transparan terlihat. */
private fun Modifier.checker(): Modifier = this.drawBehind {
    // Draws 12dp squares. The base colour fills everything, then lighter squares go on every
    // second cell, with odd rows shifted one cell so the rows alternate.
    val cell = 12.dp.toPx()
    drawRect(Color(0xFF2A2E36))
    var y = 0f
    var row = 0
    while (y < size.height) {
        var x = if (row % 2 == 0) 0f else cell
        while (x < size.width) {
            drawRect(Color(0xFF3A3F49), topLeft = Offset(x, y), size = Size(cell, cell))
            x += cell * 2
        }
        y += cell
        row++
    }
}

/** Bagikan hasil lewat intent dari view model, jika ada. */
internal suspend fun Context.shareCutout(vm: CutoutViewModel) {
    // Nothing starts when shareIntent returns null, for example when no object is selected.
    vm.shareIntent()?.let { startActivity(it) }
}

/** Ketukan di kanvas ⇒ tambah/hapus objek pada mask (koordinat dinormalkan 0..1). */
suspend fun PointerInputScope.editorTap(st: CutoutState, vm: CutoutViewModel, bw: Float, bh: Float) {
    // detectTapGestures suspends for the life of this pointerInput block. The caller restarts it
    // whenever st changes.
    detectTapGestures(onTap = { o ->
        if (st.busy.isEmpty() && st.result != null) {
            // A tap at (300, 150) in a 600×400 box sends (0.5, 0.375). Clamping keeps edge taps
            // inside 0..1.
            vm.tap((o.x / bw).coerceIn(0f, 1f), (o.y / bh).coerceIn(0f, 1f))
        }
    })
}
