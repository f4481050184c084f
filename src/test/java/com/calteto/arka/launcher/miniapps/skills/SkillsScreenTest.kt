/*
 * Compose UI tests of SkillsScreen in MCP mode and in skills mode. Loopback, the view model
 * factory reset and DeviceKeyStore are set up before each test. Each test installs model rules,
 * sets the screen, clicks by text or content description, and waits up to 20 s for text to appear.
 * Each step therefore relies on the previous screen having rendered.
 */
package com.calteto.arka.launcher.miniapps.skills

import androidx.activity.ComponentActivity
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.calteto.arka.installModel
import com.calteto.arka.launcher.miniapps.reader.forgetViewModelFactory
import com.calteto.arka.launcher.ui.HomeTheme
import keystore.DeviceKeyStore
import loopback.Loopback
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class SkillsScreenTest {
    @get:Rule
    val rule = createAndroidComposeRule<ComponentActivity>()

    @Before
    fun hosts() {
        Loopback.install()
        forgetViewModelFactory()
        DeviceKeyStore.install()
    }

    /**
     * Matches text or content description so icon buttons are found by their label; taking the
     * first match keeps several matches from failing.
     */
    private fun click(text: String) = rule.onAllNodes(hasText(text) or hasContentDescription(text)).onFirst().performClick()
    /**
     * Waits until some node contains the text.
     */
    private fun see(text: String) = rule.waitUntilAtLeastOneExists(hasText(text, substring = true), 20_000)

    @Test
    fun mcpModeConnectsAServerAndAsksBeforeItsToolRuns() {
        // The model first calls run_mcp_tool with add on 2 and 40, and replies once the tool
        // result contains 42.
        installModel(rule.activity, "jumlahkan => tool run_mcp_tool {\"toolName\": \"add\", \"input\": \"{\\\"a\\\": 2, \\\"b\\\": 40}\"}\n\"result\":\"42\" => Hasilnya 42.")
        rule.setContent { HomeTheme { SkillsScreen(onBack = {}, mode = AgentMode.MCP) } }
        see("tool MCP ·")
        click("Server")
        click("Tambah")
        // Types the server URL into the first editable field on screen.
        rule.onAllNodes(hasSetTextAction()).onFirst().performTextInput("https://mcp.example.com/mcp")
        click("Sambungkan")
        see("Terhubung ke Alat Hitung")
        // Two back presses leave the server screens for the chat, whose header then counts the two
        // tools.
        rule.activity.onBackPressedDispatcher.onBackPressed()
        rule.activity.onBackPressedDispatcher.onBackPressed()
        see("2 tool MCP")
        rule.onAllNodes(hasSetTextAction()).onFirst().performTextInput("jumlahkan 2 dan 40")
        click("Kirim")
        // The tool call waits for permission, and the answer Sekali allows this one call.
        see("Izinkan add di mcp.example.com?")
        click("Sekali")
        see("Hasilnya 42.")
    }

    @Test
    fun mcpCatalogListsTheCuratedServersWithNoSearchAndInstallsOneThroughItsForm() {
        // Empty rules, since this test sends no chat message.
        installModel(rule.activity, "")
        rule.setContent { HomeTheme { SkillsScreen(onBack = {}, mode = AgentMode.MCP) } }
        click("Server")
        click("Katalog")
        see("DeepWiki")
        click("Context7")
        // The chosen catalog server's form asks for its key before it can connect.
        see("CONTEXT7_API_KEY")
        rule.onAllNodes(hasSetTextAction()).onFirst().performTextInput("kunci-123")
        click("Sambungkan")
        see("Terhubung ke Context7")
    }

    @Test
    fun skillsModeOpensItsLibraryAndBackLeavesFromTheChat() {
        installModel(rule.activity, "")
        var left = false
        rule.setContent { HomeTheme { SkillsScreen(onBack = { left = true }, mode = AgentMode.SKILLS) } }
        see("Agent Skills")
        click("Skill")
        see("aktif dari")
        click("Tambah")
        see("Skill dari internet bisa menjalankan JavaScript")
        // Back closes the add form and then the library; only the back press from the chat calls
        // onBack.
        rule.activity.onBackPressedDispatcher.onBackPressed()
        rule.activity.onBackPressedDispatcher.onBackPressed()
        see("Agent Skills")
        rule.activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(left)
    }
}
