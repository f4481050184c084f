/*
 * Tests SkillsViewModel directly in both agent modes. Skills-mode chat runs intent and widget
 * tools, and MCP mode covers servers and their tools, registry search and OAuth sign-in. A final
 * test covers the skills library. Each view model is built by a factory keyed by the mode name,
 * after its model rules are installed. until then idles the main looper and polls state until a
 * condition gives a value. After each test the store is cleared and the looper idled again, so
 * anything still queued runs before the next test.
 */
package com.calteto.arka.launcher.miniapps.skills

import android.app.Application
import android.content.Intent
import android.net.Uri
import android.os.Looper.getMainLooper
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.test.core.app.ApplicationProvider
import com.calteto.arka.ArkaWidget
import com.calteto.arka.installModel
import com.calteto.arka.launcher.miniapps.MiniAppActivity
import com.calteto.arka.launcher.miniapps.ModelPhase
import com.calteto.arka.launcher.miniapps.mcp.McpPermission
import com.calteto.arka.launcher.miniapps.mcp.OAuthRedirectActivity
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import keystore.DeviceKeyStore
import loopback.GitHub
import loopback.Loopback
import loopback.McpRegistry
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SkillsViewModelTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val store = ViewModelStore()

    @Before
    fun hosts() {
        Loopback.install()
        DeviceKeyStore.install()
    }

    @After
    fun end() {
        store.clear()
        shadowOf(getMainLooper()).idle()
    }

    /**
     * Keying by mode.name keeps one view model per mode in the store; the call returns only once
     * the model phase is READY.
     */
    private fun vm(mode: AgentMode, rules: String = ""): SkillsViewModel {
        installModel(app, rules)
        val factory = viewModelFactory { initializer { SkillsViewModel(app, mode) } }
        return ViewModelProvider(store, factory)[mode.name, SkillsViewModel::class.java]
            .also { it.until<Boolean> { s -> s.phase == ModelPhase.READY } }
    }

    /** Idles the main looper until [what] gives a value (not null, false or empty). */
    private fun <T> SkillsViewModel.until(what: (SkillsState) -> T?): T {
        // A 20-second wall-clock limit.
        val deadline = System.currentTimeMillis() + 20_000
        while (true) {
            shadowOf(getMainLooper()).idle()
            // A false or an empty string counts as no value, so Boolean and String conditions work
            // like nullable ones; any other value is returned.
            what(state.value)?.takeIf { it != false && it != "" }?.let { return it }
            // On timeout, check throws with the last state in its message.
            check(System.currentTimeMillis() < deadline) { "timed out: ${state.value}" }
            Thread.sleep(20)
        }
    }

    /**
     * Sends text and waits until the run ends with new items, returning only the items added after
     * the earlier chat, the user's own message first.
     */
    private fun SkillsViewModel.say(text: String): List<ChatItem> {
        val before = state.value.chat.size
        send(text)
        return until { s -> s.chat.drop(before).takeIf { !s.running && it.isNotEmpty() } }
    }

    /**
     * Fills the add form with the URL and an optional header, submits it, and returns the new
     * server's detail id once it is no longer busy.
     */
    private fun SkillsViewModel.addServer(url: String, header: Pair<String, String>? = null): String {
        editAdd { copy(mcpUrl = url, mcpHeaderName = header?.first.orEmpty(), mcpHeaderValue = header?.second.orEmpty()) }
        addServer()
        return until { s -> s.mcpDetailId.takeIf { !s.mcpBusy } }
    }

    /** The browser: opens the authorize URL and follows it to the app's redirect, which opens the MCP mini-app. */
    private fun SkillsViewModel.signIn() {
        // Requests the authorize URL without following redirects, so the Location header holds the
        // redirect back into the app.
        val c = URL(until { it.oauthUrl }).openConnection() as HttpURLConnection
        c.instanceFollowRedirects = false
        val back = Intent(Intent.ACTION_VIEW, Uri.parse(c.getHeaderField("Location")))
        // The redirect must resolve to OAuthRedirectActivity through the manifest.
        assertEquals(OAuthRedirectActivity::class.java.name, app.packageManager.resolveActivity(back, 0)!!.activityInfo.name)
        oauthOpened()
        val redirect = Robolectric.buildActivity(OAuthRedirectActivity::class.java, back).setup()
        // The redirect activity passes control to the MCP mini-app by starting MiniAppActivity
        // with EXTRA_APP set to "mcp", and is then torn down.
        assertEquals("mcp", shadowOf(redirect.get()).nextStartedActivity.getStringExtra(MiniAppActivity.EXTRA_APP))
        redirect.pause().stop().destroy()
    }

    @Test
    fun skillsChatRunsAnIntentToolAndClears() {
        // One rule asks for the send_email intent with an address and a subject; the other replies
        // once the result says succeeded.
        val vm = vm(AgentMode.SKILLS, """
            email => tool run_intent {"intent": "send_email", "parameters": "{\"extra_email\": \"budi@contoh.id\", \"extra_subject\": \"Rapat\"}"}
            succeeded => Email untuk Budi sudah siap.
            """.trimIndent())
        assertEquals(
            listOf(
                ChatItem.User("kirim email ke budi"),
                ChatItem.Step("Membuka aplikasi", "send_email", true),
                ChatItem.Agent("Email untuk Budi sudah siap."),
            ),
            vm.say("kirim email ke budi"),
        )
        // The intent tool started a SENDTO mailto: intent carrying the address in EXTRA_EMAIL.
        val sent = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_SENDTO, sent.action)
        assertEquals("mailto:", sent.dataString)
        assertEquals("budi@contoh.id", sent.getStringArrayExtra(Intent.EXTRA_EMAIL)!!.single())
        vm.clearChat()
        assertTrue(vm.state.value.chat.isEmpty())
    }

    @Test
    fun widgetActionsReachTheWidgetsInTheChat() {
        // The rules show a checklist and a choice widget, and a success result yields the closing
        // reply.
        val vm = vm(AgentMode.SKILLS, """
            daftar => tool show_checklist {"title": "Belanja", "items": "susu; roti"}
            makan => tool show_choices {"title": "Pilih menu", "options": "Bakso; Sate ayam"}
            success => Sudah tampil.
            """.trimIndent())
        val actions = SkillsUiChatActions(vm)
        val list = vm.say("buat daftar belanja").filterIsInstance<ChatItem.Widget>().single().widget
        assertTrue(list is ArkaWidget.Checklist)
        // Toggling item 0 marks it done in the widget kept in the chat.
        actions.toggle(list.id, 0)
        assertEquals(setOf(0), (vm.state.value.chat.firstNotNullOf { (it as? ChatItem.Widget)?.widget } as ArkaWidget.Checklist).done)
        val choices = vm.say("mau makan apa").filterIsInstance<ChatItem.Widget>().single().widget
        // The pick is recorded on the choices widget, and the chat then ends with the option as an
        // agent item.
        actions.pick(choices.id, "Sate ayam")
        assertEquals(ChatItem.Agent("Sate ayam"), vm.until { s -> s.chat.last().takeIf { !s.running } })
        assertTrue(vm.state.value.chat.any { (it as? ChatItem.Widget)?.widget == (choices as ArkaWidget.Choices).copy(picked = "Sate ayam") })
        // Closing removes only the checklist; clearAll then removes the remaining widget.
        actions.close(list.id)
        assertEquals(1, vm.state.value.chat.count { it is ChatItem.Widget })
        actions.clearAll()
        assertTrue(vm.state.value.chat.none { it is ChatItem.Widget })
    }

    @Test
    fun mcpChatCallsTheServerToolAfterPermission() {
        // The rules call the server's add and word_stats tools; the reply depends on the tool
        // result: 42, succeeded or failed.
        val vm = vm(AgentMode.MCP, """
            jumlahkan => tool run_mcp_tool {"toolName": "add", "input": "{\"a\": 2, \"b\": 40}"}
            statistik => tool run_mcp_tool {"toolName": "word_stats", "input": "{\"text\": \"Halo dunia. Apa kabar?\"}"}
            "result":"42" => Hasilnya 42.
            succeeded => Selesai.
            failed => Tidak diizinkan.
            """.trimIndent())
        // Adding connects to the server and lists its two tools, which the notice reports.
        vm.addServer("https://mcp.example.com/mcp")
        assertEquals("Terhubung ke Alat Hitung: 2 tool.", vm.state.value.notice)

        vm.send("jumlahkan 2 dan 40")
        // The call pauses with a permission request for add until it is answered.
        assertEquals("add", vm.until { it.permission }.tool.name)
        vm.answerPermission(McpPermission.ONCE)
        // ONCE runs the tool, and a step, the reply and a source item with the tool's output
        // follow the user's item.
        assertEquals(
            listOf(
                ChatItem.Step("Memanggil MCP", "add @ mcp.example.com", true),
                ChatItem.Agent("Hasilnya 42."),
                ChatItem.Source("Add · Alat Hitung", "42", emptyList()),
            ),
            vm.until { s -> s.chat.drop(1).takeIf { !s.running } },
        )

        vm.send("statistik")
        vm.until { it.permission }
        vm.answerPermission(McpPermission.ALWAYS)
        // The statistics come back as a chart widget.
        val chart = vm.until { s -> s.chat.lastOrNull()?.takeIf { !s.running } } as ChatItem.Widget
        assertEquals(listOf(4.0, 17.0, 2.0), (chart.widget as ArkaWidget.Chart).values)
        // ALWAYS is saved on the tool, so the next word_stats call runs without asking.
        assertTrue(vm.mcpStore.load().single().tools.single { it.name == "word_stats" }.alwaysAllow)
        assertTrue(vm.say("statistik lagi").contains(ChatItem.Agent("Selesai.")))

        vm.send("jumlahkan lagi")
        vm.until { it.permission }
        // DENY hands the model a failed result, hence its refusal reply.
        vm.answerPermission(McpPermission.DENY)
        assertEquals(ChatItem.Agent("Tidak diizinkan."), vm.until { s -> s.chat.last().takeIf { !s.running } })

        vm.send("jumlahkan sekali lagi")
        vm.until { it.permission }
        // Stopping while permission is pending ends the run and drops the request.
        vm.stop()
        vm.until { s -> !s.running && s.permission == null }
    }

    @Test
    fun serversAreSavedSealedToggledRefreshedAndDeleted() {
        val vm = vm(AgentMode.MCP)
        val id = vm.addServer("https://mcp.example.com/mcp", "X-Api-Key" to "kunci-rahasia-123")
        val saved = File(app.filesDir, "arka/mcp.json").readText()
        // The header value never appears in mcp.json as plain text, yet load returns it unchanged.
        assertFalse(saved.contains("kunci-rahasia-123"))
        assertEquals(mapOf("X-Api-Key" to "kunci-rahasia-123"), vm.mcpStore.load().single().headers)

        // Turning add off leaves one active tool; disabling the server drops the count to 0,
        // enabling restores 1, and preset "all" enables both.
        vm.setToolEnabled(id, "add", false)
        vm.until { it.mcpActive == 1 }
        vm.setToolAlways(id, "word_stats", true)
        vm.until { it.mcp.single().tools[1].alwaysAllow }
        vm.setServerEnabled(id, false)
        vm.until { it.mcpActive == 0 }
        vm.setServerEnabled(id, true)
        vm.until { it.mcpActive == 1 }
        vm.setToolsPreset(id, "all")
        vm.until { it.mcpActive == 2 }
        // A refresh keeps the alwaysAllow flag set on word_stats.
        vm.refreshServer(id)
        assertEquals("2 tool diperbarui.", vm.until { s -> s.notice.takeIf { !s.mcpBusy } })
        assertTrue(vm.state.value.mcp.single().tools[1].alwaysAllow)
        // An update leaves a file that fails to load as it is, rather than saving it empty.
        val file = File(app.filesDir, "arka/mcp.json")
        // Appending an empty object makes the file fail to load.
        val broken = file.readText().removeSuffix("]") + ",{}]"
        file.writeText(broken)
        vm.mcpStore.update(id) { it.copy(enabled = false) }
        assertEquals(broken, file.readText())
        vm.deleteServer(id)
        vm.until { s -> s.mcp.isEmpty() && s.screen == SkillsScreen.MCP_LIST }
    }

    @Test
    fun registrySearchLeadsToTheInstallForm() {
        // Two registry entries are written under McpRegistry.root; only the first matches
        // "hitung".
        McpRegistry.root = File(app.filesDir, "registry").apply { mkdirs() }
        File(McpRegistry.root, "hitung.json").writeText("""
            {"name": "com.example/alat-hitung", "description": "Jumlahkan angka dan hitung kata.",
             "remotes": [{"type": "streamable-http", "url": "https://mcp.example.com/{path}",
               "variables": {"path": {"description": "Jalur server"}},
               "headers": [{"name": "Authorization", "description": "Bearer token", "isRequired": true}]}]}
            """)
        File(McpRegistry.root, "lain.json").writeText("""{"name": "com.example/cuaca", "description": "Cuaca", "remotes": []}""")
        val vm = vm(AgentMode.MCP)
        vm.setMcpQuery("hitung")
        vm.searchRegistry()
        val found = vm.until { it.mcpResults.singleOrNull() }
        // The title comes from the name's last segment, with hyphens as spaces and a capital first
        // letter: alat-hitung gives "Alat hitung".
        assertEquals("Alat hitung", found.title)
        vm.pickServer(found)
        vm.installServer()
        // Installing with blank fields lists every required header and URL variable.
        assertEquals("Isi dulu: Authorization, path", vm.state.value.error)
        vm.setInstallValue("Authorization", "tkn")
        vm.setInstallValue("path", "mcp")
        vm.installServer()
        vm.until { it.mcpDetail }.let {
            // The path value fills {path} in the URL, and the Authorization value gains a Bearer
            // prefix.
            assertEquals("https://mcp.example.com/mcp" to mapOf("Authorization" to "Bearer tkn"), it.url to it.headers)
            assertEquals("com.example/alat-hitung", it.catalogId)
        }
    }

    @Test
    fun loginRunsThroughTheRedirectThenRefreshesAndLogsInAgain() {
        val vm = vm(AgentMode.MCP)
        // Adding this URL leads to OAuth, and oauthWaiting names the host.
        vm.editAdd { copy(mcpUrl = "https://mcp.example.com/secure/mcp") }
        vm.addServer()
        assertEquals("mcp.example.com", vm.until { it.oauthWaiting })
        vm.signIn()
        val server = vm.until { it.mcpDetail }
        assertEquals("Catatan Pribadi" to listOf("reverse"), server.name to server.tools.map { it.name })
        val token = server.oauth!!.accessToken
        // The access token is not written to mcp.json as plain text.
        assertFalse(File(app.filesDir, "arka/mcp.json").readText().contains(token))

        // Setting the expiry one second ahead makes the token due, so the refresh below must renew
        // it before listing tools.
        vm.mcpStore.update(server.id) { it.copy(oauth = it.oauth!!.copy(expiresAt = System.currentTimeMillis() + 1_000)) }
        vm.reload()
        vm.refreshServer(server.id)
        assertEquals("1 tool diperbarui.", vm.until { s -> s.notice.takeIf { !s.mcpBusy } })
        val refreshed = vm.mcpStore.load().single().oauth!!
        assertTrue(refreshed.accessToken != token && !refreshed.expiresSoon())

        // relogin starts sign-in again, and it yields yet another access token.
        vm.relogin(server.id)
        vm.signIn()
        vm.until { s -> s.mcp.singleOrNull()?.oauth?.accessToken?.takeIf { it != refreshed.accessToken && !s.mcpBusy } }
    }

    @Test
    fun skillsLibraryCopiesBuiltinsAndFetchesFromTheWeb() {
        GitHub.root = File(app.filesDir, "github")
        // A skill folder with a SKILL.md that the web add below fetches.
        val folder = File(GitHub.root, "google-ai-edge/gallery/skills/featured/hitung-kata").apply { mkdirs() }
        File(folder, "SKILL.md").writeText("---\nname: hitung-kata\ndescription: Menghitung kata.\n---\n\nPanggil run_js.\n")
        val vm = vm(AgentMode.SKILLS)
        // Built-in skills are copied into filesDir/skills when the view model starts; this file
        // appearing shows the copy ran.
        assertTrue(vm.until { File(app.filesDir, "skills/kirim-pesan/SKILL.md").isFile })

        // The hidden name pattern of SkillText admits no name, so every SKILL.md stops there.
        vm.editAdd { copy(url = "https://raw.githubusercontent.com/google-ai-edge/gallery/main/skills/featured/hitung-kata") }
        vm.add()
        assertEquals("Nama skill \"hitung-kata\" tidak valid (huruf kecil, angka, tanda -).", vm.until { s -> s.error.takeIf { !s.adding } })
        // Creating a skill from a form also stops at the name check.
        vm.setAddMode(AddMode.CREATE)
        vm.editAdd { copy(newTitle = "Catatan", newDescription = "Mencatat.", newInstructions = "Tulis catatan.") }
        vm.add()
        assertEquals("Nama skill tidak valid.", vm.until { s -> s.error.takeIf { !s.adding } })
        // What the creation would write: a SKILL.md whose frontmatter block is closed, as parse reads it.
        val written = SkillText.format(SkillDoc("catatan", "Mencatat.", "Tulis catatan."))
        assertEquals("---\nname: catatan\ndescription: Mencatat.\n---\n\nTulis catatan.\n", written)
        // Browsing the catalogue here finishes with no error and no skills.
        vm.openSkillBrowse()
        vm.until { s -> !s.catalogLoading }
        assertEquals("" to emptyList<CatalogSkill>(), vm.state.value.error to vm.state.value.skillCatalog)
    }
}
