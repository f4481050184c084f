package com.calteto.arka.launcher.miniapps

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Color
import com.calteto.arka.launcher.AiProcess
import com.calteto.arka.launcher.miniapps.agenda.AgendaScreen
import com.calteto.arka.launcher.miniapps.cutout.CutoutScreen
import com.calteto.arka.launcher.miniapps.detect.DetectScreen
import com.calteto.arka.launcher.miniapps.docs.DocsScreen
import com.calteto.arka.launcher.miniapps.image.AskImageScreen
import com.calteto.arka.launcher.miniapps.money.MoneyScreen
import com.calteto.arka.launcher.miniapps.music.MusicScreen
import com.calteto.arka.launcher.miniapps.promptlab.PromptLabScreen
import com.calteto.arka.launcher.miniapps.reader.ReaderScreen
import com.calteto.arka.launcher.miniapps.research.ResearchScreen
import com.calteto.arka.launcher.miniapps.scribe.ScribeScreen
import com.calteto.arka.launcher.miniapps.skills.AgentMode
import com.calteto.arka.launcher.miniapps.skills.SkillsScreen
import com.calteto.arka.launcher.miniapps.studio.StudioScreen
import com.calteto.arka.launcher.miniapps.translator.TranslatorScreen
import com.calteto.arka.launcher.ui.HomeTheme
import com.calteto.arka.launcher.ui.Wallpaper
import com.calteto.arka.launcher.ui.drawWallpaper

/**
 * Host for the mini-apps. It shows exactly one app at a time.
 *
 * The wallpaper is drawn here, behind the app's own surface, so every mini-app
 * shares the same translucent backdrop.
 */
class MiniAppActivity : ComponentActivity() {

    /**
     * Not kept across recreation. handle sets it again from the Intent's EXTRA_APP or its share
     * action.
     */
    private val app = mutableStateOf<MiniApp?>(null)

    /** Text shared from another app (ACTION_SEND), waiting for the reader screen. */
    private val shared = mutableStateOf<String?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        AiProcess.watch(this)
        super.onCreate(savedInstanceState)

        // Transparent system bars with light icons.
        enableEdgeToEdge(SystemBarStyle.dark(0), SystemBarStyle.dark(0))

        // On recreation savedInstanceState is non-null, so fresh is false and a share carried by
        // the same Intent is not applied again.
        if (!handle(intent, fresh = savedInstanceState == null)) {
            finish()
            return
        }

        setContent {
            HomeTheme {
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .drawBehind {
                            drawWallpaper(Wallpaper.ORBITAL)
                            // Dark layer over the wallpaper. The alpha byte 0xB3 is 179/255, about
                            // 70% opaque.
                            drawRect(Color(0xB307090D))
                        },
                    contentAlignment = Alignment.TopStart,
                ) {
                    when (app.value) {
                        MiniApp.PROMPT_LAB -> PromptLabScreen(onBack = { finish() })
                        MiniApp.READER -> ReaderScreen(
                            onBack = { finish() },
                            sharedText = shared.value,
                            onSharedConsumed = { shared.value = null },
                        )
                        MiniApp.AGENDA -> AgendaScreen(onBack = { finish() })
                        MiniApp.MONEY -> MoneyScreen(onBack = { finish() })
                        MiniApp.DOCS -> DocsScreen(onBack = { finish() })
                        MiniApp.RESEARCH -> ResearchScreen(onBack = { finish() })
                        MiniApp.DETECT -> DetectScreen(onBack = { finish() })
                        MiniApp.CUTOUT -> CutoutScreen(onBack = { finish() })
                        MiniApp.ASK_IMAGE -> AskImageScreen(onBack = { finish() })
                        MiniApp.AUDIO_SCRIBE -> ScribeScreen(onBack = { finish() })
                        MiniApp.TRANSLATOR -> TranslatorScreen(onBack = { finish() })
                        MiniApp.SKILLS -> SkillsScreen(onBack = { finish() }, mode = AgentMode.SKILLS)
                        MiniApp.STUDIO -> StudioScreen(onBack = { finish() })
                        MiniApp.MUSIC -> MusicScreen(onBack = { finish() })
                        MiniApp.MCP -> SkillsScreen(onBack = { finish() }, mode = AgentMode.MCP)
                        null -> Unit
                    }
                }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Every new Intent counts as fresh, so a later share replaces pending text. A false result
        // is ignored here, because the current app stays open.
        handle(intent, fresh = true)
    }

    /**
     * Opens whichever app the intent names, or captures a share into the reader.
     * Returns false when the intent names nothing and no app is showing yet. An intent that opens
     * an app becomes the activity's intent, so a recreation reopens that app.
     */
    private fun handle(i: Intent?, fresh: Boolean): Boolean {
        if (i?.action == Intent.ACTION_SEND) {
            // Any share opens the reader and replaces whichever app was showing. When fresh, a
            // missing EXTRA_TEXT sets the pending text to null, and longer text is cut to 200,000
            // characters.
            switchTo(MiniApp.READER)
            // A share is consumed once; rotation recreates the Activity with the
            // same Intent, so the text must not be applied a second time.
            if (fresh) shared.value = i.getStringExtra(Intent.EXTRA_TEXT)?.take(200_000)
            setIntent(i)
            return true
        }
        val app = MiniApp.byId(i?.getStringExtra(EXTRA_APP))
        // With no app named, keep running only if one is already showing. On first launch this
        // returns false and onCreate finishes.
        if (app == null) return this@MiniAppActivity.app.value != null
        switchTo(app)
        setIntent(i)
        return true
    }

    /** Switches app without leaving a previous app's state behind. */
    private fun switchTo(a: MiniApp) {
        // Opening the app already shown keeps its ViewModels. Only a different app clears them.
        if (app.value != null && app.value != a) {
            // Clearing the store gives the new app fresh ViewModels instead of
            // the old app's state.
            app.value = null
            viewModelStore.clear()
        }
        app.value = a
    }

    companion object {
        /**
         * Intent extra holding the id that MiniApp.byId resolves.
         */
        const val EXTRA_APP = "arka.miniapp"
    }
}
