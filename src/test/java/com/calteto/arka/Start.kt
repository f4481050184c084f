package com.calteto.arka

import android.Manifest
import android.app.Activity
import android.app.Application
import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.media.MediaFormat
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.ValueCallback
import android.webkit.WebView
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.test.core.app.ApplicationProvider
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
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaExtractor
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
 * with the loopback stand-ins running and a tone at the microphone; lets it settle (`-Dstart.seconds`, default 3),
 * plays the user's steps given as `-Dstart.do="type:Halo;ime;click:Kirim;wait:5;back"` (click a text or description,
 * type into the first text field, press its keyboard action, wait seconds, press back, pick a file for the picker the
 * app opened (`pick:/path`; a .wav plays through the media framework), or play the browser: open the page the app last
 * asked for and follow its redirect into the app), writes the window to
 * target/start.png and prints the texts on screen.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [NoScriptWebView::class])
class Start {
    @Test
    fun start() {
        Loopback.install()
        keystore.DeviceKeyStore.install()
        speakingMic()
        // Frames only as the clock passes a vsync, so an endless animation can't keep the looper from idling.
        ShadowChoreographer.setPaused(true)
        // The device's free space is this machine's (HfAssets and the other downloads check it first).
        ShadowStatFs.registerStats("/", 0, 0, (File("/").usableSpace / 4096).coerceAtMost(Int.MAX_VALUE.toLong()).toInt())
        // The Hugging Face store serves the catalog's models: the engine stand-in's rules in arka-model.txt, sparse.
        val rules = javaClass.getResource("/arka-model.txt")!!.readText()
        ModelCatalog.ALL.forEach { writeModel(File(HuggingFace.root, "${it.repo}/${it.fileName}"), rules, it.sizeBytes) }
        val ctx = ApplicationProvider.getApplicationContext<android.content.Context>()
        val name = System.getProperty("start.activity")
        val intent = if (name == null) {
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(ctx.packageName)
        } else {
            Intent(System.getProperty("start.action") ?: Intent.ACTION_MAIN)
        }
        System.getProperty("start.extras")?.split(';')?.filter { '=' in it }
            ?.forEach { intent.putExtra(it.substringBefore('='), it.substringAfter('=')) }
        val cls = name?.let { if ('.' in it) it else "${ctx.packageName}.$it" }
            ?: ctx.packageManager.queryIntentActivities(intent, 0).first().activityInfo.name
        @Suppress("UNCHECKED_CAST")
        val controller = Robolectric.buildActivity(Class.forName(cls) as Class<Activity>, intent).setup()
        settle((System.getProperty("start.seconds") ?: "3").toDouble())
        val root = controller.get().window.decorView
        for (step in System.getProperty("start.do").orEmpty().split(';').filter { it.isNotBlank() }) {
            val arg = step.substringAfter(':', "")
            val nodes = nodes(root)
            when (step.substringBefore(':')) {
                "click" -> generateSequence(nodes.first { arg in texts(it) }) { it.parent }
                    .first { SemanticsActions.OnClick in it.config }.config[SemanticsActions.OnClick].action?.invoke()
                "type" -> nodes.first { SemanticsActions.SetText in it.config }
                    .config[SemanticsActions.SetText].action?.invoke(AnnotatedString(arg))
                "ime" -> nodes.first { SemanticsActions.OnImeAction in it.config }
                    .config[SemanticsActions.OnImeAction].action?.invoke()
                "wait" -> settle(arg.toDouble())
                "back" -> @Suppress("DEPRECATION") controller.get().onBackPressed()
                "pick" -> shadowOf(controller.get()).run {
                    val file = Uri.fromFile(File(arg)).also { if (arg.endsWith(".wav")) serveWav(ctx, it) }
                    receiveResult(nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(file))
                }
                "browser" -> {
                    val page = URL(shadowOf(controller.get()).nextStartedActivity.dataString).openConnection() as HttpURLConnection
                    page.instanceFollowRedirects = false
                    val back = Intent(Intent.ACTION_VIEW, Uri.parse(page.getHeaderField("Location")))
                    val to = ctx.packageManager.queryIntentActivities(back, 0).first().activityInfo.name
                    @Suppress("UNCHECKED_CAST")
                    Robolectric.buildActivity(Class.forName(to) as Class<Activity>, back).setup()
                }
            }
            settle(0.5)
        }
        val png = File("target/start.png")
        Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888).apply {
            root.draw(Canvas(this))
            png.outputStream().use { compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        println("== $cls, window in ${png.absolutePath}")
        nodes(root).flatMap(::texts).forEach(::println)
        controller.pause().stop().destroy()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Lets the window settle: the looper's clock follows the real one and frames come as it passes each vsync.
     */
    private fun settle(seconds: Double) {
        val until = System.currentTimeMillis() + (seconds * 1000).toLong()
        do {
            startServices()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(50)
        } while (System.currentTimeMillis() < until)
    }

    /** The semantics nodes of every Compose view in the window, in drawing order. */
    private fun nodes(v: View): List<SemanticsNode> = when (v) {
        is ViewRootForTest -> generateSequence(listOf(v.semanticsOwner.unmergedRootSemanticsNode)) { level ->
            level.flatMap { it.children }.ifEmpty { null }
        }.flatten().sortedBy { it.positionInRoot.y * 10_000 + it.positionInRoot.x }.toList()
        is ViewGroup -> (0 until v.childCount).flatMap { nodes(v.getChildAt(it)) }
        else -> emptyList()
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
        val live = services[cls]?.takeIf { it.get().application === app && !shadowOf(it.get()).isStoppedBySelf }
        (live ?: Robolectric.buildService(cls, intent).create().also { services[cls] = it }).withIntent(intent).startCommand(0, 0)
    }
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
