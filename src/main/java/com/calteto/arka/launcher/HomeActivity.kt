/*
 * Runs the launcher's single Compose screen: it collects the view model's state and stacks the
 * wallpaper, the home feed, a dim scrim and animated overlays, in that order. Which panel shows
 * comes from state.screen, while settings visibility is local composition state. Every permission
 * or role request goes through an activity-result launcher whose callback only calls
 * vm.permissionsChanged(), so the view model re-reads what was granted. Lifecycle events (resume,
 * window focus, a new HOME intent) are forwarded to the view model, and one back handler peels off
 * the topmost layer.
 */
package com.calteto.arka.launcher

import android.app.role.RoleManager
import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.blur
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.calteto.arka.launcher.ui.DigestPanel
import com.calteto.arka.launcher.ui.HomeScreen
import com.calteto.arka.launcher.ui.HomeTheme
import com.calteto.arka.launcher.ui.IntroScreen
import com.calteto.arka.launcher.ui.LauncherSettings
import com.calteto.arka.launcher.ui.LibraryPanel
import com.calteto.arka.launcher.ui.SearchPanel
import com.calteto.arka.launcher.ui.drawWallpaper

class HomeActivity : ComponentActivity() {

    /**
     * Obtained through viewModels(), so the same instance outlives configuration changes and is
     * shared by every composable that receives it.
     */
    private val vm: LauncherViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Edge-to-edge with transparent dark system bars.
        enableEdgeToEdge(SystemBarStyle.dark(0), SystemBarStyle.dark(0))

        setContent {
            HomeTheme {
                val state by vm.state.collectAsStateWithLifecycle()
                // Kept apart from state.screen so settings can open over the feed or over any
                // panel and close back to whatever was beneath it.
                var settingsOpen by remember { mutableStateOf(false) }

                // The granted flag passed to these callbacks is ignored; each launcher just asks
                // the view model to recheck.
                val calendarPerm = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { vm.permissionsChanged() }
                val contactsPerm = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { vm.permissionsChanged() }
                // The role request is an intent from RoleManager, so it uses
                // StartActivityForResult rather than a permission contract.
                val roleLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { vm.permissionsChanged() }

                // Notification listener access has no runtime dialog, so this opens the system
                // settings page with no result callback here.
                fun openNotificationAccess() {
                    startActivity(Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS))
                }
                fun requestHome() {
                    val rm = getSystemService(RoleManager::class.java)
                    roleLauncher.launch(rm.createRequestRoleIntent(RoleManager.ROLE_HOME))
                }

                // ── Back controller ─────────────────────────────────────────────────────────
                val layered = state.screen != Screen.HOME
                // Enabled only while something is layered; on the bare home screen back falls
                // through to default activity handling.
                BackHandler(enabled = layered || settingsOpen) {
                    // Settings closes first because it draws above the panels: with settings
                    // opened from Library, the first back closes settings and the second returns
                    // to HOME.
                    when {
                        settingsOpen -> settingsOpen = false
                        else -> vm.go(Screen.HOME)
                    }
                }

                // Both values animate over 260 ms: blur from 0 to 28 dp, and dim from 0 to 1
                // whenever any panel is open.
                val blurDp by animateDpAsState(if (layered) 28.dp else 0.dp, tween(260), label = "blur")
                val dim by animateFloatAsState(if (layered) 1f else 0f, tween(260), label = "dim")

                Box(Modifier.fillMaxSize()) {
                    // Wallpaper always sits at the bottom; the feed blurs/dims above it.
                    Canvas(Modifier.fillMaxSize()) { drawWallpaper(state.wallpaper) }

                    // At full dim the alpha is 1 − 1 × 0.15 = 0.85, so the feed fades slightly as
                    // well as blurring.
                    Box(
                        Modifier
                            .fillMaxSize()
                            .blur(blurDp)
                            .graphicsLayer { alpha = 1f - dim * 0.15f },
                    ) {
                        HomeScreen(
                            state = state,
                            vm = vm,
                            onRequestCalendar = { calendarPerm.launch(android.Manifest.permission.READ_CALENDAR) },
                            onOpenNotifications = { openNotificationAccess() },
                            onOpenSettings = { settingsOpen = true },
                        )
                    }

                    // Dim scrim over the (blurred) feed.
                    Box(Modifier.fillMaxSize().alpha(dim).background(Color(0x8007090D)))

                    // Overlays are drawn in declaration order, so each one that follows sits above
                    // this one. Search only fades out, while Library also scales down.
                    AnimatedVisibility(state.screen == Screen.SEARCH, enter = fadeIn() + scaleIn(initialScale = .97f), exit = fadeOut()) {
                        SearchPanel(state, vm) { contactsPerm.launch(android.Manifest.permission.READ_CONTACTS) }
                    }
                    AnimatedVisibility(state.screen == Screen.LIBRARY, enter = fadeIn() + scaleIn(initialScale = .97f), exit = fadeOut() + scaleOut(targetScale = .97f)) {
                        LibraryPanel(state, vm) { settingsOpen = true }
                    }
                    AnimatedVisibility(state.screen == Screen.DIGEST, enter = fadeIn() + scaleIn(initialScale = .97f), exit = fadeOut()) {
                        DigestPanel(state, vm) { openNotificationAccess() }
                    }
                    // Declared after the panels so settings draws above any open panel.
                    AnimatedVisibility(settingsOpen, enter = fadeIn() + scaleIn(initialScale = .98f), exit = fadeOut()) {
                        LauncherSettings(
                            state = state,
                            vm = vm,
                            onClose = { settingsOpen = false },
                            onBecomeHome = { requestHome() },
                            onOpenNotifications = { openNotificationAccess() },
                            onRequestCalendar = { calendarPerm.launch(android.Manifest.permission.READ_CALENDAR) },
                            onRequestContacts = { contactsPerm.launch(android.Manifest.permission.READ_CONTACTS) },
                            onRequestListen = { AiIntents.listen(this@HomeActivity) },
                            onWelcomeTour = { settingsOpen = false; vm.showIntro() },
                        )
                    }

                    // Welcome tour overlay.
                    AnimatedVisibility(state.intro, enter = fadeIn(), exit = fadeOut() + scaleOut(targetScale = 1.03f)) {
                        // Declared last so the tour covers everything, including settings;
                        // onWelcomeTour closes settings before showing it.
                        IntroScreen(
                            state = state,
                            onMakeDefault = { requestHome() },
                            onNotifAccess = { openNotificationAccess() },
                            onCalendar = { calendarPerm.launch(android.Manifest.permission.READ_CALENDAR) },
                            onDone = { vm.finishIntro() },
                        )
                    }
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Forwarded on every resume, including the return from the system settings pages opened
        // above.
        vm.onResume()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Only focus gains are forwarded; losing focus is ignored.
        if (hasFocus) vm.onFocus()
    }

    // A HOME intent delivered to the running activity returns to the home screen.
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Pressing Home while the launcher is already running returns to HOME. settingsOpen is
        // local composition state and is not changed here.
        if (intent.hasCategory(Intent.CATEGORY_HOME)) vm.go(Screen.HOME)
    }
}
