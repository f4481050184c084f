package com.calteto.arka

import android.Manifest
import android.app.Activity
import android.app.ActivityManager
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.ClipData
import android.content.ClipboardManager
import android.content.ContentValues
import android.content.Context
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.pm.LauncherApps
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Rect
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
import android.os.Process
import android.os.SystemClock
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.MediaStore
import android.provider.Settings
import android.service.notification.StatusBarNotification
import android.speech.RecognitionService
import android.speech.SpeechRecognizer
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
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
import com.calteto.arka.launcher.NotifListener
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
import org.robolectric.android.controller.ActivityController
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
import org.robolectric.shadows.ShadowToast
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
 * `-Dstart.do="type:Halo;ime;click:Kirim;wait:5;back"` (click a text, description or click label (a disabled node takes no click), `hold:` long-press one, type into the first
 * empty text field (else the first), press its keyboard action, tap the window at a pixel of start.png (`tap:120,200`), say a phrase to the speech recognizer (`say:…`), wait seconds, press back,
 * press home (the HOME intent), allow each pending permission request, `intent:k=v` to hand the running activity a new intent (the start's action, that extra), `pick:FILE` to answer the app's request to a picker, the gallery or the camera with
 * that file (a .wav plays through the media framework), `frame:FILE` for a camera frame that reaches the detector, `access` to allow notification access on the settings page the app
 * opened, `notify:APP|title|text` for a notification of that installed app, or play the browser: open the page the app
 * last asked for and follow its redirect into the app), writes every window to target/start.png and prints their texts (the topmost first),
 * the notifications and the other apps' activities the app started. The app's own activities run as a back stack, and the services the app starts or binds run as the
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
        // The system's back stack of the app's own activities, the shown one last; other apps' activities are printed.
        val stack = mutableListOf<ActivityController<out Activity>>(controller)
        val started = mutableListOf<Intent>()
        // The windows of the shown activity and those it opened (dialogs, menus), the topmost last.
        fun windows() = WindowManagerGlobal.getInstance().let { w -> w.viewRootNames.map(w::getRootView) }
            .let { it.drop(it.indexOf(stack.last().get().window.decorView).coerceAtLeast(0)) }
        // The notifications of other apps, and NotifListener once the user allowed it and the system bound it.
        val posted = mutableListOf<StatusBarNotification>()
        var listener: NotifListener? = null
        settle((System.getProperty("start.seconds") ?: "3").toDouble())
        // As on a device, the shown window has the focus.
        controller.windowFocusChanged(true)
        for (step in System.getProperty("start.do").orEmpty().split(';').filter { it.isNotBlank() }) {
            val arg = step.substringAfter(':', "")
            val top = stack.last()
            // Every window's nodes, the topmost (a dialog) first.
            val nodes = windows().reversed().flatMap(::nodes)
            when (step.substringBefore(':')) {
                // A text, a description, or a click's label (an icon's button); `hold` long-presses. A disabled node takes no press.
                "click", "hold" -> (if (step.startsWith("hold")) SemanticsActions.OnLongClick else SemanticsActions.OnClick).let { press ->
                    generateSequence(nodes.first { arg in texts(it) || arg == it.config.getOrNull(press)?.label }) { it.parent }
                        .first { press in it.config }.takeIf { SemanticsProperties.Disabled !in it.config }?.config?.get(press)?.action?.invoke()
                }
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
                    for (a in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) top.get().window.decorView.dispatchTouchEvent(MotionEvent.obtain(t, t, a, x, y, 0))
                }
                "wait" -> settle(arg.toDouble())
                "intent" -> top.newIntent(Intent(intent.action).putExtra(arg.substringBefore('='), arg.substringAfter('=')))
                // The home button: the system hands the HOME intent to the home activity.
                "home" -> ctx.startActivity(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                "back" -> @Suppress("DEPRECATION") top.get().onBackPressed()
                // Yes to each pending permission request, answered as the system's dialog answers it.
                "allow" -> started.filter { it.action == PackageManager.ACTION_REQUEST_PERMISSIONS }.forEach { ask ->
                    val asked = ask.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)!!
                    shadowOf(ctx as Application).grantPermissions(*asked)
                    started -= ask
                    shadowOf(top.get()).receiveResult(ask, Activity.RESULT_OK, Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked)
                        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, IntArray(asked.size)))
                }
                // On the notification-access page the app opened, the user allows NotifListener; the system binds it and the user comes back.
                "access" -> {
                    started.removeAt(started.indexOfLast { it.action == Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS })
                    shadowOf(ctx.getSystemService(NotificationManager::class.java))
                        .setNotificationListenerAccessGranted(ComponentName(ctx, NotifListener::class.java), true)
                    listener = Robolectric.buildService(NotifListener::class.java).create().get()
                        .also { l -> posted.forEach { shadowOf(l).addActiveNotification(it) }; l.onListenerConnected() }
                    top.pause().resume()
                }
                // `notify:APP|title|text`: the installed app labelled APP posts a notification, which the system hands to the listener.
                "notify" -> arg.split('|').let { (label, title, text) ->
                    posted += notification(ctx, label, title, text)
                    listener?.run { shadowOf(this).addActiveNotification(posted.last()); onNotificationPosted(posted.last()) }
                }
                "pick" -> shadowOf(top.get()).run {
                    val ask = nextStartedActivityForResult.intent
                    ask.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)
                        ?.let { out -> ctx.contentResolver.openOutputStream(out)!!.use { File(arg).inputStream().copyTo(it) } }
                    val file = Uri.fromFile(File(arg)).also { if (arg.endsWith(".wav")) serveWav(ctx, it) }
                    started.remove(ask)
                    receiveResult(ask, Activity.RESULT_OK, Intent().setData(file))
                }
                "frame" -> ViewModelProvider(top.get() as ComponentActivity)[DetectViewModel::class.java]
                    .analyze(BitmapFactory.decodeFile(arg))
                "browser" -> {
                    val page = URL(started.removeAt(started.indexOfLast { it.data != null }).dataString).openConnection() as HttpURLConnection
                    page.instanceFollowRedirects = false
                    ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(page.getHeaderField("Location"))).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                }
            }
            settle(0.5)
            activities(ctx, stack, started)
            settle(0.5)
            // As on a device, the shown window has the focus.
            stack.last().takeUnless { it.get().hasWindowFocus() }?.windowFocusChanged(true)
        }
        val root = stack.last().get().window.decorView
        val png = File("target/start.png")
        // Every window at the place its gravity gives it on the screen, the lowest first; a dialog dims those below.
        Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888).apply {
            val canvas = Canvas(this)
            WindowManagerGlobal.getInstance().let { w -> w.viewRootNames.map(w::getRootView) }.forEach { v ->
                val lp = v.layoutParams as WindowManager.LayoutParams
                if (lp.flags and WindowManager.LayoutParams.FLAG_DIM_BEHIND != 0) canvas.drawColor(android.graphics.Color.argb(lp.dimAmount, 0f, 0f, 0f))
                val at = Rect().also { Gravity.apply(lp.gravity, v.width, v.height, Rect(0, 0, root.width, root.height), lp.x, lp.y, it) }
                canvas.save(); canvas.translate(at.left.toFloat(), at.top.toFloat()); v.draw(canvas); canvas.restore()
            }
            png.outputStream().use { compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        println("== ${stack.last().get().javaClass.name}, window in ${png.absolutePath}")
        windows().reversed().flatMap(::nodes).flatMap(::texts).forEach(::println)
        ShadowToast.getTextOfLatestToast()?.let { println("toast: $it") }
        ctx.getSystemService(NotificationManager::class.java).activeNotifications.map { it.notification.extras }
            .forEach { println("notification: ${it.getCharSequence(Notification.EXTRA_TITLE)} · ${it.getCharSequence(Notification.EXTRA_TEXT)}") }
        started.forEach { println("started: $it ${it.extras?.keySet()?.associateWith(it.extras!!::get)}") }
        stack.asReversed().forEach { it.pause().stop().destroy() }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * The system's part for the activities the app started: its own become the shown window (singleTask, singleTop on
     * top or CLEAR_TOP bring a running one forward with the intent), others' are kept in [started]; a finished one
     * leaves and the one below resumes.
     */
    private fun activities(ctx: Context, stack: MutableList<ActivityController<out Activity>>, started: MutableList<Intent>) {
        while (true) {
            val batch = generateSequence { shadowOf(ctx as Application).nextStartedActivity }.toList().ifEmpty { null } ?: break
            for (it in batch.asReversed()) {
                val info = ctx.packageManager.queryIntentActivities(it, 0).singleOrNull()?.activityInfo?.takeIf { a -> a.packageName == ctx.packageName }
                if (info == null) { started += it; continue }
                val at = stack.indexOfLast { c -> c.get().javaClass.name == info.name }
                val forward = info.launchMode == ActivityInfo.LAUNCH_SINGLE_TASK || it.flags and Intent.FLAG_ACTIVITY_CLEAR_TOP != 0 ||
                    info.launchMode == ActivityInfo.LAUNCH_SINGLE_TOP && at == stack.lastIndex
                if (at >= 0 && forward) {
                    val below = at < stack.lastIndex
                    while (stack.size > at + 1) stack.removeLast().pause().stop().destroy()
                    stack.last().newIntent(it).also { c -> if (below) c.restart().resume() }
                } else {
                    stack.last().pause()
                    @Suppress("UNCHECKED_CAST")
                    stack += Robolectric.buildActivity(Class.forName(info.name) as Class<Activity>, it).setup()
                    stack[stack.size - 2].stop()
                }
            }
        }
        while (stack.size > 1 && stack.last().get().isFinishing) {
            stack.removeLast().pause().stop().destroy()
            stack.last().restart().resume()
        }
    }

    /**
     * Lets the window settle: the looper's clock follows the real one and frames come as it passes each vsync.
     */
    private fun settle(seconds: Double) {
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

/** The notification the installed app labelled [label] posts (a tap opens the app), as the system hands it to a listener. */
fun notification(ctx: Context, label: String, title: String, text: String): StatusBarNotification {
    val app = ctx.getSystemService(LauncherApps::class.java).getActivityList(null, Process.myUserHandle()).first { it.label == label }.componentName
    val open = PendingIntent.getActivity(ctx, 0, Intent(Intent.ACTION_MAIN).setComponent(app), PendingIntent.FLAG_IMMUTABLE)
    val n = Notification.Builder(ctx, "pesan").setContentTitle(title).setContentText(text).setContentIntent(open).build()
    return StatusBarNotification(app.packageName, app.packageName, "$title$text".hashCode(), null, 0, 0, n, Process.myUserHandle(), null, System.currentTimeMillis())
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
