package com.calteto.arka

import android.Manifest
import android.app.Activity
import android.app.ActivityManager
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.ClipData
import android.content.ClipboardManager
import android.content.ContentValues
import android.content.Context
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.location.Location
import android.location.LocationManager
import android.media.MediaFormat
import android.net.Uri
import android.os.BatteryManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.MediaStore
import android.speech.RecognitionService
import android.speech.SpeechRecognizer
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import android.webkit.ValueCallback
import android.webkit.WebView
import androidx.activity.ComponentActivity
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.calteto.arka.launcher.SystemLauncherApps
import com.calteto.arka.launcher.installApp
import com.calteto.arka.launcher.miniapps.cutout.cutoutModels
import com.calteto.arka.launcher.miniapps.detect.DetectViewModel
import com.calteto.arka.launcher.router.Router
import java.lang.management.ManagementFactory
import loopback.HuggingFace
import loopback.Loopback
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.ShadowSpeechRecognizer
import org.robolectric.shadows.ShadowStatFs
import org.robolectric.shadows.ShadowWebView
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.time.Duration
import java.net.HttpURLConnection
import java.net.URL
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.PI
import kotlin.math.sin

/**
 * The start: Robolectric is the host. Launches the manifest's LAUNCHER activity by its LAUNCHER intent, or the
 * activity and intent given by `-Dstart.activity=AiActivity -Dstart.action=… -Dstart.extras=arka.query=halo`,
 * with the loopback stand-ins running and a tone at the microphone; lets it settle (`-Dstart.seconds`, default 3), plays the user's steps given as
 * `-Dstart.do="type:Halo;ime;click:Kirim;wait:5;back"` (click a text, description or click label, type into the first
 * empty text field (else the first), press its keyboard action, tap the window at a pixel of start.png (`tap:120,200`), say a phrase to the speech recognizer (`say:…`), wait seconds, press back,
 * allow the permission asked for, `intent:k=v` to hand the running activity a new intent (the start's action, that extra), `pick:FILE` to answer the app's request to a picker, the gallery or the camera with
 * that file (a .wav plays through the media framework), `frame:FILE` for a camera frame that reaches the detector, or play the browser: open the page the app
 * last asked for and follow its redirect into the app), writes the window to target/start.png and prints the texts
 * on screen, the notifications and the activities the app started. The services the app starts or binds run as the
 * system would run them.
 * `-Dstart.model` has the model downloaded beforehand. The calendar stand-in is the device's calendar; `-Dstart.grant=READ_CALENDAR,WRITE_CALENDAR` grants those
 * permissions beforehand, as a user who allowed them once.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [NoScriptWebView::class, SystemLauncherApps::class], qualifiers = "w411dp-h891dp")
class Start {
    @Test
    fun start() {
        Loopback.install()
        keystore.DeviceKeyStore.install()
        // The system's part for bound services: a binding creates the app's service and hands its binder on.
        System.setProperty("robolectric.bindRealServices", "true")
        speakingMic()
        // Frames only as the clock passes a vsync, so an endless animation can't keep the looper from idling.
        ShadowChoreographer.setPaused(true)
        // The device's storage is this machine's (HfAssets and the other downloads check its free space first).
        File("/").run { ShadowStatFs.registerStats("/", blocks(totalSpace), blocks(freeSpace), blocks(usableSpace)) }
        // The Hugging Face store serves the catalog's models: the engine stand-in's rules in arka-model.txt, sparse.
        val rules = javaClass.getResource("/arka-model.txt")!!.readText()
        ModelCatalog.ALL.forEach { writeModel(File(HuggingFace.root, "${it.repo}/${it.fileName}"), rules, it.sizeBytes) }
        cutoutModels(HuggingFace.root)
        Router.ASSETS.files.forEach { (name, size) -> writeModel(File(HuggingFace.root, "litert-community/MediaPipe-DecisionMaker-Laya/$name"), "", size) }
        val ctx = ApplicationProvider.getApplicationContext<android.content.Context>()
        // The device's microphone is allowed and it has a speech recognizer: `say:…` is what it hears.
        shadowOf(ctx as Application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        ComponentName("com.google.android.tts", "Recognizer").let {
            shadowOf(ctx.packageManager).addServiceIfNotPresent(it)
            shadowOf(ctx.packageManager).addIntentFilterForService(it, IntentFilter(RecognitionService.SERVICE_INTERFACE))
        }
        studioStore(HuggingFace.root)
        supertonic.SupertonicVoice.write(File(HuggingFace.root, "Supertone/supertonic-3"))
        // `-Dstart.model`: the device downloaded Gemma earlier, as the mini-apps need (ARKA's setup otherwise).
        if (System.getProperty("start.model") != null) installModel(ctx, rules)
        if (System.getProperty("start.voice") != null) supertonic.SupertonicVoice.write(SupertonicModel.dir(ctx))
        aceStepDevice(ctx)
        Robolectric.setupContentProvider(calendar.CalendarProvider::class.java, android.provider.CalendarContract.AUTHORITY)
        homeDevice(ctx)
        System.getProperty("start.grant")?.split(',')
            ?.forEach { shadowOf(ctx as android.app.Application).grantPermissions("android.permission.$it") }
        // What the user copied last (`-Dstart.clip=…`) is on the clipboard.
        System.getProperty("start.clip")?.let { ctx.getSystemService(ClipboardManager::class.java).setPrimaryClip(ClipData.newPlainText("klip", it)) }
        val name = System.getProperty("start.activity")
        val intent = if (name == null) {
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(ctx.packageName)
        } else {
            Intent(System.getProperty("start.action") ?: Intent.ACTION_MAIN)
        }
        System.getProperty("start.extras")?.split(';')?.filter { '=' in it }
            ?.forEach { intent.putExtra(it.substringBefore('='), it.substringAfter('=')) }
        val cls = name?.let { if (it.startsWith(ctx.packageName)) it else "${ctx.packageName}.$it" }
            ?: ctx.packageManager.queryIntentActivities(intent, 0).first().activityInfo.name
        @Suppress("UNCHECKED_CAST")
        val controller = Robolectric.buildActivity(Class.forName(cls) as Class<Activity>, intent).setup()
        val root = controller.get().window.decorView
        settle(root, (System.getProperty("start.seconds") ?: "3").toDouble())
        // As on a device, the shown window has the focus.
        controller.windowFocusChanged(true)
        for (step in System.getProperty("start.do").orEmpty().split(';').filter { it.isNotBlank() }) {
            val arg = step.substringAfter(':', "")
            // Every window's nodes, the topmost (a dialog) first.
            val nodes = WindowManagerGlobal.getInstance()
                .let { w -> w.viewRootNames.reversed().flatMap { nodes(w.getRootView(it)) } }
            when (step.substringBefore(':')) {
                // A text, a description, or a click's label (an icon's button).
                "click" -> generateSequence(
                    nodes.first { arg in texts(it) || arg == it.config.getOrNull(SemanticsActions.OnClick)?.label },
                ) { it.parent }.first { SemanticsActions.OnClick in it.config }.config[SemanticsActions.OnClick].action?.invoke()
                "type" -> nodes.filter { SemanticsActions.SetText in it.config }
                    .let { f -> f.firstOrNull { it.config.getOrNull(SemanticsProperties.EditableText)?.text == "" } ?: f.first() }
                    .config[SemanticsActions.SetText].action?.invoke(AnnotatedString(arg))
                "ime" -> nodes.first { SemanticsActions.OnImeAction in it.config }
                    .config[SemanticsActions.OnImeAction].action?.invoke()
                "say" -> shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(
                    Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(arg)) },
                )
                "tap" -> arg.split(',').map { it.toFloat() }.let { (x, y) ->
                    val t = SystemClock.uptimeMillis()
                    for (a in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) root.dispatchTouchEvent(MotionEvent.obtain(t, t, a, x, y, 0))
                }
                "wait" -> settle(root, arg.toDouble())
                "intent" -> controller.newIntent(Intent(intent.action).putExtra(arg.substringBefore('='), arg.substringAfter('=')))
                "back" -> @Suppress("DEPRECATION") controller.get().onBackPressed()
                "allow" -> shadowOf(controller.get()).lastRequestedPermission.let {
                    val asked = it.requestedPermissions
                    shadowOf(ctx as Application).grantPermissions(*asked)
                    controller.get().onRequestPermissionsResult(it.requestCode, asked, IntArray(asked.size))
                }
                "pick" -> shadowOf(controller.get()).run {
                    val ask = nextStartedActivityForResult.intent
                    ask.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)
                        ?.let { out -> ctx.contentResolver.openOutputStream(out)!!.use { File(arg).inputStream().copyTo(it) } }
                    val file = Uri.fromFile(File(arg)).also { if (arg.endsWith(".wav")) serveWav(ctx, it) }
                    receiveResult(ask, Activity.RESULT_OK, Intent().setData(file))
                }
                "frame" -> ViewModelProvider(controller.get() as ComponentActivity)[DetectViewModel::class.java]
                    .analyze(BitmapFactory.decodeFile(arg))
                "browser" -> {
                    val page = URL(shadowOf(controller.get()).nextStartedActivity.dataString).openConnection() as HttpURLConnection
                    page.instanceFollowRedirects = false
                    val back = Intent(Intent.ACTION_VIEW, Uri.parse(page.getHeaderField("Location")))
                    val to = ctx.packageManager.queryIntentActivities(back, 0).first().activityInfo.name
                    @Suppress("UNCHECKED_CAST")
                    Robolectric.buildActivity(Class.forName(to) as Class<Activity>, back).setup()
                }
            }
            settle(root, 0.5)
        }
        val png = File("target/start.png")
        Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888).apply {
            root.draw(Canvas(this))
            png.outputStream().use { compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        println("== $cls, window in ${png.absolutePath}")
        nodes(root).flatMap(::texts).forEach(::println)
        ctx.getSystemService(NotificationManager::class.java).activeNotifications.map { it.notification.extras }
            .forEach { println("notification: ${it.getCharSequence(Notification.EXTRA_TITLE)} · ${it.getCharSequence(Notification.EXTRA_TEXT)}") }
        generateSequence { shadowOf(ctx as Application).nextStartedActivity }.forEach { println("started: $it ${it.extras?.keySet()?.associateWith(it.extras!!::get)}") }
        controller.pause().stop().destroy()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Lets the window settle: the looper's clock follows the real one and frames come as it passes each vsync.
     */
    private fun settle(window: View, seconds: Double) {
        val until = System.currentTimeMillis() + (seconds * 1000).toLong()
        var last = System.currentTimeMillis()
        do {
            startServices()
            // The device's clock runs with this machine's.
            val now = System.currentTimeMillis()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last))
            last = now
            // The windows have no surface to draw on, so Compose lays out here, as it would before drawing.
            WindowManagerGlobal.getInstance().let { w -> w.viewRootNames.flatMap { roots(w.getRootView(it)) } }.forEach { it.measureAndLayoutForTest() }
            Thread.sleep(50)
        } while (System.currentTimeMillis() < until)
    }

    /** The Compose views in the window. */
    private fun roots(v: View): List<ViewRootForTest> = when (v) {
        is ViewRootForTest -> listOf(v)
        is ViewGroup -> (0 until v.childCount).flatMap { roots(v.getChildAt(it)) }
        else -> emptyList()
    }

    /** The semantics nodes of every Compose view in the window, in drawing order. */
    private fun nodes(v: View): List<SemanticsNode> = roots(v).flatMap { r ->
        generateSequence(listOf(r.semanticsOwner.unmergedRootSemanticsNode)) { level ->
            level.flatMap { it.children }.ifEmpty { null }
        }.flatten().sortedBy { it.positionInRoot.y * 10_000 + it.positionInRoot.x }.toList()
    }

    private fun texts(n: SemanticsNode): List<String> =
        n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            n.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() +
            listOfNotNull(n.config.getOrNull(SemanticsProperties.EditableText)?.let { "[${it.text}]" })
}

private val services = HashMap<Class<*>, ServiceController<out Service>>()

/** The system's part for started services: builds each service the app starts (anew once it stopped itself) and hands it the start. */
fun startServices() {
    val app = ApplicationProvider.getApplicationContext<Application>()
    while (true) {
        val intent = shadowOf(app).nextStartedService ?: return
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(intent.component!!.className) as Class<Service>
        // Robolectric lists a binding with the starts; a service that takes no start (the router) is only bound.
        if (cls.getMethod("onStartCommand", Intent::class.java, Int::class.java, Int::class.java).declaringClass == Service::class.java) continue
        val live = services[cls]?.takeIf { it.get().application === app && !shadowOf(it.get()).isStoppedBySelf }
        (live ?: Robolectric.buildService(cls, intent).create().also { services[cls] = it }).withIntent(intent).startCommand(0, 0)
    }
}

private fun blocks(bytes: Long) = (bytes / 4096).coerceAtMost(Int.MAX_VALUE.toLong()).toInt()

/**
 * What the home screen reads of the device: this machine's memory, a battery, a few launchable apps, contacts (the
 * contacts stand-in), a last known place in Jakarta (the weather's, once the user allows the location) and a back
 * camera with a flash (the torch).
 */
fun homeDevice(ctx: Context) {
    val os = ManagementFactory.getOperatingSystemMXBean() as com.sun.management.OperatingSystemMXBean
    shadowOf(ctx.getSystemService(ActivityManager::class.java))
        .setMemoryInfo(ActivityManager.MemoryInfo().apply { totalMem = os.totalMemorySize; availMem = os.freeMemorySize })
    ctx.sendStickyBroadcast(
        Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 76).putExtra(BatteryManager.EXTRA_SCALE, 100)
            .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING).putExtra(BatteryManager.EXTRA_TEMPERATURE, 312),
    )
    listOf("com.android.dialer" to "Telepon", "com.android.camera2" to "Kamera", "com.android.calculator2" to "Kalkulator")
        .forEach { (pkg, label) -> installApp(ctx, pkg, label, system = true) }
    listOf("com.whatsapp" to "WhatsApp", "id.dana" to "DANA", "com.tokopedia.tkpd" to "Tokopedia", "com.spotify.music" to "Spotify")
        .forEach { (pkg, label) -> installApp(ctx, pkg, label) }
    Robolectric.setupContentProvider(contacts.ContactsProvider::class.java, ContactsContract.AUTHORITY)
    listOf("Budi Santoso" to "0812 3456 7890", "Sari Wulandari" to "0813 2222 1111").forEach { (name, number) ->
        ctx.contentResolver.insert(Phone.CONTENT_URI, ContentValues().apply { put(Phone.DISPLAY_NAME, name); put(Phone.NUMBER, number) })
    }
    shadowOf(ctx.getSystemService(LocationManager::class.java)).setLastKnownLocation(
        LocationManager.NETWORK_PROVIDER,
        Location(LocationManager.NETWORK_PROVIDER).apply { latitude = -6.2; longitude = 106.8; time = System.currentTimeMillis() },
    )
    val back = ShadowCameraCharacteristics.newCameraCharacteristics().also {
        shadowOf(it).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK)
        shadowOf(it).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true)
    }
    shadowOf(ctx.getSystemService(CameraManager::class.java)).addCamera("0", back)
}

/** The device's microphone, allowed to the app: a 440 Hz tone at a speaking level, in real time as a device gives it. */
fun speakingMic() {
    shadowOf(ApplicationProvider.getApplicationContext<Application>()).grantPermissions(Manifest.permission.RECORD_AUDIO)
    ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
        override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
            Thread.sleep(sizeInBytes / 32L)
            tone(sizeInBytes / 2, 16_000).copyInto(audioData, offsetInBytes)
            return sizeInBytes
        }
    })
}

/** [frames] of a 440 Hz tone as 16-bit little-endian mono PCM at [rate]. */
fun tone(frames: Int, rate: Int) = ByteArray(frames * 2).also { b ->
    for (i in 0 until frames) (8000 * sin(2 * PI * 440 * i / rate)).toInt().let { b[2 * i] = it.toByte(); b[2 * i + 1] = (it shr 8).toByte() }
}

/** The device's media framework for the WAV file at [uri]: its samples as the file's one track, and a raw-audio decoder. */
fun serveWav(ctx: Context, uri: Uri) {
    val wav = File(uri.path!!).readBytes()
    val head = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN)
    val format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_RAW, head.getInt(24), head.getShort(22).toInt())
    ShadowMediaExtractor.addTrack(DataSource.toDataSource(ctx, uri, null), format, wav.copyOfRange(44, wav.size))
    ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_AUDIO_RAW, ShadowMediaCodec.CodecConfig(8192, 8192) { input, output -> output.put(input) })
}

/** Robolectric's WebView runs no page script; as a real one, it still answers each script, with null (no result). */
@Implements(WebView::class)
class NoScriptWebView : ShadowWebView() {
    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        super.evaluateJavascript(script, callback)
        callback?.let { Handler(Looper.getMainLooper()).post { it.onReceiveValue("null") } }
    }
}
