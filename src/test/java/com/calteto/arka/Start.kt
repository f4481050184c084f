package com.calteto.arka

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.test.core.app.ApplicationProvider
import loopback.Loopback
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start: Robolectric is the host. Launches the manifest's LAUNCHER activity by its LAUNCHER intent, or the
 * activity and intent given by `-Dstart.activity=AiActivity -Dstart.action=… -Dstart.extras=arka.query=halo`,
 * with the loopback stand-ins running; lets it settle (`-Dstart.seconds`, default 3), writes the window to
 * target/start.png and prints the texts on screen.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    @Test
    fun start() {
        Loopback.install()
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
        val until = System.currentTimeMillis() + 1000 * (System.getProperty("start.seconds") ?: "3").toLong()
        while (System.currentTimeMillis() < until) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
        val root = controller.get().window.decorView
        val png = File("target/start.png")
        Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888).apply {
            root.draw(Canvas(this))
            png.outputStream().use { compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        println("== $cls, window in ${png.absolutePath}")
        texts(root).forEach(::println)
        controller.pause().stop().destroy()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun texts(v: View): List<String> = when {
        v is ViewRootForTest -> mutableListOf<String>().also { collect(v.semanticsOwner.unmergedRootSemanticsNode, it) }
        v is TextView -> listOf(v.text.toString())
        v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    private fun collect(n: SemanticsNode, out: MutableList<String>) {
        n.config.getOrNull(SemanticsProperties.Text)?.forEach { out += it.text }
        n.config.getOrNull(SemanticsProperties.EditableText)?.let { out += "[${it.text}]" }
        n.children.forEach { collect(it, out) }
    }
}
