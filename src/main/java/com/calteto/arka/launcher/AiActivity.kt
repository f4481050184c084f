package com.calteto.arka.launcher

import android.Manifest
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.WindowManager
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.calteto.arka.AppPhase
import com.calteto.arka.ArkaStatus
import com.calteto.arka.ArkaViewModel
import com.calteto.arka.launcher.ui.AiScreen
import com.calteto.arka.launcher.ui.HomeTheme

/**
 * Layar AI fullscreen dengan edge-to-edge. Dibuka lewat intent (`arka.query`,
 * `arka.mode`, atau SEND teks); menjalankan [ArkaViewModel].
 */
class AiActivity : ComponentActivity() {

    private val vm: ArkaViewModel by viewModels()
    // Dibaca compose lewat `val req by request`, sehingga perubahan dari
    // onNewIntent memicu recomposition.
    val request = mutableStateOf<AiRequest?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        AiProcess.watch(this)
        super.onCreate(savedInstanceState)
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.dark(Color.TRANSPARENT),
            navigationBarStyle = SystemBarStyle.dark(Color.TRANSPARENT),
        )
        // This is set before `setContent` so the first composition already sees the launch
        // request. A recreated screen (rotation) takes it again only while it was still waiting;
        // one already handled would otherwise be sent a second time.
        if (savedInstanceState?.getBoolean("arka.pending") != false) request.value = parse(intent)
        vm.directHandler = { text -> DirectCommands.handle(applicationContext, text) }
        vm.activate()

        setContent {
            HomeTheme {
                val state by vm.uiState.collectAsStateWithLifecycle()
                val req by request
                // The blur flag is read once and then kept for the life of the composition.
                val blurBehind = remember {
                    windowManager.isCrossWindowBlurEnabled
                }

                // Layar tidak padam selama sesi AI aktif (hands-free, sedang
                // diproses/bicara, atau model sedang dimuat); bebas bila idle.
                val sessionActive = state.handsFree ||
                    state.status != ArkaStatus.IDLE || state.phase == AppPhase.LOADING
                LaunchedEffect(sessionActive) {
                    if (sessionActive) window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                    else window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                }

                val micLauncher = rememberLauncherForActivityResult(
                    ActivityResultContracts.RequestPermission(),
                ) { granted -> if (granted && !vm.uiState.value.handsFree) vm.toggleHandsFree() }

                fun startListening() {
                    val hasPerm = checkSelfPermission(Manifest.permission.RECORD_AUDIO) ==
                        PackageManager.PERMISSION_GRANTED
                    if (hasPerm) {
                        // `toggleHandsFree` flips the mode, so the guard keeps an already-active
                        // session from being switched off.
                        if (!vm.uiState.value.handsFree) vm.toggleHandsFree()
                    } else {
                        micLauncher.launch(Manifest.permission.RECORD_AUDIO)
                    }
                }

                // Picu listen/kirim-teks sekali mesin siap. Nilai yang dibaca
                // di dalam effect dijadikan kunci — diset ulang di onNewIntent.
                LaunchedEffect(state.phase, req) {
                    // Until the engine is READY the request stays pending. Because `state.phase`
                    // is a key, the effect runs again once loading finishes.
                    if (state.phase != AppPhase.READY) return@LaunchedEffect
                    when (val r = req) {
                        // Each request is cleared before it is acted on. The key change then
                        // relaunches the effect with null, which falls into `else`, so the same
                        // request is never handled twice.
                        AiRequest.Listen -> { request.value = null; startListening() }
                        AiRequest.Note -> {
                            request.value = null
                            vm.nextInputPrefix =
                                "Ini catatan suara dari pengguna. Ubah menjadi to-do (add_task)" +
                                    " dan/atau pengingat (set_alarm) yang sesuai, lalu konfirmasi" +
                                    " singkat. Catatan:"
                            startListening()
                        }
                        is AiRequest.Ask -> { request.value = null; vm.sendTyped(r.text) }
                        else -> Unit
                    }
                }

                AiScreen(
                    state = state,
                    model = vm,
                    share = req as? AiRequest.Share,
                    onShareAction = { text, action ->
                        request.value = null
                        vm.nextInputPrefix = action.prefix
                        vm.sendTyped(text)
                    },
                    onMic = {
                        if (state.status == ArkaStatus.IDLE && !state.handsFree) {
                            startListening()
                        } else if (state.handsFree && state.status == ArkaStatus.LISTENING) {
                            // Hentikan hanya pendengaran hands-free.
                            vm.toggleHandsFree()
                        } else {
                            // This covers every other state, such as processing or speaking
                            // outside hands-free listening.
                            vm.stop()
                        }
                    },
                    onCopy = { copy(it) },
                    onClose = { finish() },
                    blurBehind = blurBehind,
                )
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replacing the request changes the effect key, so a new intent on a running screen is
        // handled the same way as the first one. Kept as the screen's intent for a recreation.
        setIntent(intent)
        request.value = parse(intent)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean("arka.pending", request.value != null)
    }

    /** SEND teks = bagian "Ask AI" dari menu seleksi sistem; intent lain bawa query/mode. */
    private fun parse(i: Intent?): AiRequest {
        if (i == null) return AiRequest.Listen
        if (i.action == Intent.ACTION_SEND) {
            val shared = i.getStringExtra(Intent.EXTRA_TEXT)?.trim().orEmpty()
            // Shared text is trimmed and capped at 4000 characters. A blank SEND falls through to
            // the query and mode checks, and ends as Listen.
            if (shared.isNotEmpty()) return AiRequest.Share(shared.take(4000))
        }
        val q = i.getStringExtra("arka.query")
        // A non-blank query wins over `arka.mode`, so an intent carrying both becomes Ask.
        if (!q.isNullOrBlank()) return AiRequest.Ask(q)
        if (i.getStringExtra("arka.mode") == "note") return AiRequest.Note
        return AiRequest.Listen
    }

    private fun copy(text: String) {
        val cm = getSystemService(ClipboardManager::class.java)!!
        cm.setPrimaryClip(ClipData.newPlainText("ARKA", text))
        Toast.makeText(this, "Disalin", Toast.LENGTH_SHORT).show()
    }

    // Pemanggil meninggalkan/menutup layar = keluar dari hands-free (jangan
    // dengarkan saat tak relevan).
    override fun onStop() {
        super.onStop()
        if (vm.uiState.value.handsFree) vm.toggleHandsFree()
        // Layar benar-benar ditutup (finish) → lepas semua sesi. Pada
        // rekreasi konfigurasi (rotasi, isFinishing=false) sesi tetap hidup.
        if (isFinishing) vm.stop()
    }
}

/** Untuk apa ARKA dibuka: mendengar, catatan suara, pertanyaan, atau teks yang dibagikan. */
sealed interface AiRequest {
    data object Listen : AiRequest
    data object Note : AiRequest
    data class Ask(val text: String) : AiRequest
    data class Share(val text: String) : AiRequest
}

/** Membuka [AiActivity] dari mana saja (home, laci, baki klip, reader) dengan data yang dibaca `parse()`. */
object AiIntents {
    fun listen(ctx: Context) = start(ctx, Intent())
    fun ask(ctx: Context, query: String) = start(ctx, Intent().putExtra("arka.query", query))
    fun share(ctx: Context, text: String) = start(ctx, Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, text))

    // NEW_TASK because the caller may be a view model's application context, not an activity.
    private fun start(ctx: Context, i: Intent) =
        ctx.startActivity(i.setClass(ctx, AiActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
}

/** Mengikuti layar yang memakai model di proses ini (ARKA dan mini-app), dari dibuat sampai dihancurkan. */
object AiProcess {
    private var alive = 0

    fun watch(activity: ComponentActivity) {
        Log.d("AiProcess", "${activity.javaClass.simpleName} opened, ${++alive} AI screens")
        activity.lifecycle.addObserver(LifecycleEventObserver { _, e ->
            if (e == Lifecycle.Event.ON_DESTROY) Log.d("AiProcess", "${activity.javaClass.simpleName} closed, ${--alive} left")
        })
    }
}
