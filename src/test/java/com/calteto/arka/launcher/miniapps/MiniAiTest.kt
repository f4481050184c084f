/*
 * Tests MiniAi against scripted models written by installModel, where each script line pairs a
 * phrase with the reply it should produce. Tests cover the phase ensureLoaded reports, streamed
 * generation with and without images, and an agent conversation that calls a ToolSet and words its
 * result. release runs after every test.
 */
package com.calteto.arka.launcher.miniapps

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.calteto.arka.installModel
import com.google.ai.edge.litertlm.Tool
import com.google.ai.edge.litertlm.ToolParam
import com.google.ai.edge.litertlm.ToolSet
import com.google.ai.edge.litertlm.tool
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MiniAiTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private val ai by lazy { MiniAi(ctx) }

    @After
    fun release() = ai.release()

    @Test
    fun withoutAModelThereIsNoModelPhase() {
        // With no model installed, ensureLoaded reports NO_MODEL.
        assertEquals(ModelPhase.NO_MODEL, ai.ensureLoaded())
    }

    @Test
    fun generatesOnTheCpuAfterTheGpuFailsAndStreamsTheReply() = runBlocking {
        installModel(ctx, "ibu kota => Ibu kota Indonesia adalah Jakarta.\n<image> => Ada dua lingkaran merah.")
        assertEquals(ModelPhase.READY, ai.ensureLoaded(vision = true))
        // Both text and vision end up on the CPU, as the label shows.
        assertTrue(ai.label, ai.label.endsWith("CPU · visi CPU"))
        val partials = mutableListOf<String>()
        assertEquals("Ibu kota Indonesia adalah Jakarta.", ai.generate("Apa ibu kota RI?", 64, onPartial = { partials += it }))
        // More than one partial means the reply arrived streamed.
        assertTrue(partials.size > 1)
        // Passing images makes the prompt match the <image> line of the script.
        assertEquals("Ada dua lingkaran merah.", ai.generate("Apa ini?", 64, images = listOf(ByteArray(4))))
        // A prompt matching no script line comes back as given.
        assertEquals("Halo", ai.generate("Halo", 64))
    }

    /**
     * The parameters arrive as strings and are parsed with toInt; the script calls the tool
     * add_numbers, the snake-case form of the method name.
     */
    class Sum : ToolSet {
        @Tool(description = "add")
        fun addNumbers(@ToolParam(description = "a") a: String, @ToolParam(description = "b") b: String) =
            mapOf("sum" to a.toInt() + b.toInt())
    }

    @Test
    fun agentCallsTheToolAndWordsItsResult() = runBlocking {
        // "tambah" makes the model call the tool with 2 and 40, and a tool result containing
        // "sum":42 triggers the final reply.
        installModel(ctx, "tambah => tool add_numbers {\"a\": \"2\", \"b\": \"40\"}\n\"sum\":42 => Hasilnya 42.")
        ai.ensureLoaded()
        val conv = ai.agent("Kamu kalkulator.", listOf(tool(Sum())))
        assertEquals("Hasilnya 42.", ai.send(conv, "tolong tambah 2 dan 40"))
    }
}
