/*
 * Drives HomeActivity end to end under Robolectric with a Compose rule. Before each test, device
 * installs a system Kalkulator and WhatsApp and a contacts provider holding one contact. home
 * starts the activity, skips the intro, waits until the view model lists both apps, runs the test
 * body, and then tears the activity down. Tests act through the UI and through LauncherViewModel
 * directly, and read vm.state, the next activity the application started, and the latest toast.
 * Permissions and notification access granted mid-test are followed by permissionsChanged so the
 * view model sees them.
 */
package com.calteto.arka.launcher

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.content.ClipData
import android.content.ClipboardManager
import android.content.ComponentName
import android.content.ContentValues
import android.content.Intent
import android.os.Looper
import android.os.Process
import android.provider.CalendarContract.Events
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.Phone
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import calendar.CalendarProvider
import com.calteto.arka.ArkaStore
import com.calteto.arka.notification
import com.calteto.arka.launcher.miniapps.MiniApp
import com.calteto.arka.launcher.miniapps.reader.await
import com.calteto.arka.launcher.miniapps.reader.forgetViewModelFactory
import contacts.ContactsProvider
import java.time.Duration
import java.time.LocalDate
import java.time.ZoneId
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

/** The home screen as the launcher starts it, on a device with two apps, a contact and a calendar. */
@RunWith(RobolectricTestRunner::class)
// LauncherActivityInfo measures its label: without native graphics every label reads blank (the package name).
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class HomeActivityTest {
    /**
     * The empty rule starts no activity itself; home builds one with Robolectric so each test
     * controls the intent and the lifecycle.
     */
    @get:Rule
    val compose = createEmptyComposeRule()
    private val app: Application = ApplicationProvider.getApplicationContext()

    @Before
    fun device() {
        forgetViewModelFactory()
        // These two apps are the ones home waits for with apps.size == 2.
        installApp(app, "com.android.calculator2", "Kalkulator", system = true)
        installApp(app, "com.whatsapp", "WhatsApp")
        // Registers ContactsProvider under the contacts authority, so the insert below and the
        // app's contact queries reach it.
        Robolectric.setupContentProvider(ContactsProvider::class.java, ContactsContract.AUTHORITY)
        app.contentResolver.insert(Phone.CONTENT_URI, ContentValues().apply { put(Phone.DISPLAY_NAME, "Budi Santoso"); put(Phone.NUMBER, "0812 3456") })
    }

    /** Runs [test] on the home screen past its intro, then ends the activity. */
    private fun home(test: (ActivityController<HomeActivity>, LauncherViewModel) -> Unit) {
        // setup drives the activity through create, start and resume with the launcher's
        // MAIN/LAUNCHER intent.
        val controller = Robolectric.buildActivity(HomeActivity::class.java, Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup()
        // Taken from the activity's own store, so vm is the instance the screen renders from.
        val vm = ViewModelProvider(controller.get())[LauncherViewModel::class.java]
        compose.onNodeWithText("LEWATI").performClick()
        // Blocks until the intro is gone and both installed apps are loaded; anything earlier
        // would see an empty app list.
        vm.state.await { !it.intro && it.apps.size == 2 }
        test(controller, vm)
        controller.pause().stop().destroy()
        // Idling the main looper runs the work that destroy posted, so none of it runs during the
        // next test.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Each call takes the next started intent from the queue, so calls must follow the actions
     * that start activities, in order.
     */
    private fun started() = shadowOf(app).nextStartedActivity

    @Test
    fun clipTraySettingsWithTheAppPickerBackAndHome() {
        // The clipboard holds a phone number before the screen starts, so the clip tray offers
        // Telepon.
        app.getSystemService(ClipboardManager::class.java).setPrimaryClip(ClipData.newPlainText("klip", "0812 9999 1234"))
        home { home, vm ->
            home.windowFocusChanged(true)
            compose.onNodeWithText("Telepon").performClick()
            // The number is encoded into the tel: URI, with each space becoming %20.
            assertEquals("tel:0812%209999%201234", started().dataString)

            compose.onNodeWithContentDescription("Pengaturan launcher").performClick()
            // performScrollTo is needed because the entry can sit below the visible part of the
            // w411dp-h891dp screen.
            compose.onNodeWithText("Tambah app").performScrollTo().performClick()
            compose.onNodeWithText("Kalkulator").performClick()
            // The dock changes through the view model's state, so the test waits rather than
            // reading it at once.
            vm.state.await { it.dock.map { a -> a.label } == listOf("Kalkulator") }
            // Back closes settings first, then the panel; a HOME intent returns home from any panel.
            home.get().onBackPressedDispatcher.onBackPressed()
            compose.onNodeWithContentDescription("Semua aplikasi").performClick()
            // With the library open, two nodes carry this description, and onLast picks the later
            // one.
            compose.onAllNodesWithContentDescription("Pengaturan launcher").onLast().performClick()
            compose.onNodeWithText("PENGATURAN // ARKA HOME").assertExists()
            // The first back closes settings but leaves the library open; the next back returns to
            // HOME.
            home.get().onBackPressedDispatcher.onBackPressed()
            compose.onNodeWithText("PENGATURAN // ARKA HOME").assertDoesNotExist()
            assertEquals(Screen.LIBRARY, vm.state.value.screen)
            home.get().onBackPressedDispatcher.onBackPressed()
            assertEquals(Screen.HOME, vm.state.value.screen)
            // A HOME intent sent from the digest brings the state back to HOME.
            vm.go(Screen.DIGEST)
            home.newIntent(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME))
            assertEquals(Screen.HOME, vm.state.value.screen)
        }
    }

    @Test
    fun searchFindsAppsContactsOnlyWhenAllowedAndActions() = home { _, vm ->
        fun search(q: String): SearchResults {
            vm.search(q)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            return vm.state.await { s -> s.search.actions.any { it.subtitle == "“$q”" } }.search
        }
        // Before READ_CONTACTS is granted, no contact call action appears, only the ask and web
        // actions.
        assertEquals(listOf("Tanya ARKA", "Cari di web"), search("telepon bud").actions.map { it.title })
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS)
        vm.permissionsChanged()
        // Once the permission is granted, "budi" matches the contact, and a call action to that
        // contact leads the actions.
        val call = search("telepon budi")
        assertEquals(listOf(Contact("Budi Santoso", "0812 3456")), call.contacts)
        assertEquals(listOf("Telepon Budi Santoso", "Tanya ARKA", "Cari di web"), call.actions.map { it.title })
        call.actions[0].run()
        assertEquals("tel:0812%203456", started().dataString)
        // The second action starts ARKA with the raw query in the arka.query extra.
        call.actions[1].run()
        assertEquals("telepon budi", started().getStringExtra("arka.query"))
        assertEquals(listOf("Kalkulator"), search("kalku").apps.map { it.label })
        // "7.30 malam" is read as 19.30 in the alarm action's title.
        assertEquals("Pasang alarm 19.30", search("alarm 7.30 malam").actions[0].title)
        assertEquals("Buka Wi-Fi", search("nyalakan wifi").actions[0].title)
    }

    @Test
    fun libraryFiltersLongPressDocksAndTheArkaRowOpensMiniApps() = home { _, vm ->
        compose.onNodeWithContentDescription("Semua aplikasi").performClick()
        // A long press on a library entry opens a menu whose "Tambah ke dock" pins the app.
        compose.onNodeWithText("WhatsApp").performScrollTo().performTouchInput { longClick() }
        compose.onNodeWithText("Tambah ke dock").performClick()
        assertEquals(listOf("WhatsApp"), vm.state.value.dock.map { it.label })
        // The ARKA row lists the mini apps; tapping one starts an activity carrying its id in
        // arka.miniapp.
        compose.onNodeWithText(MiniApp.AGENDA.title).performClick()
        assertEquals(MiniApp.AGENDA.id, started().getStringExtra("arka.miniapp"))
        // The field's hint counts the installed apps. Typing "kal" and pressing the IME action
        // returns to HOME and records a Kalkulator launch, which then shows up in suggestions.
        compose.onNode(hasSetTextAction() and hasText("Cari 2 aplikasi")).performTextInput("kal")
        compose.onNode(hasSetTextAction()).performImeAction()
        assertEquals(Screen.HOME, vm.state.value.screen)
        assertEquals(listOf("Kalkulator"), vm.repo.suggestions(vm.state.value.apps).map { it.label })
    }

    @Test
    fun digestAsksForAccessThenTurnsNotificationsIntoTodosAndReplies() = home { _, vm ->
        vm.go(Screen.DIGEST)
        // Without notification-listener access, the digest shows this notice instead of
        // notifications.
        compose.onNodeWithText("Akses notifikasi belum diizinkan").assertExists()
        shadowOf(app.getSystemService(NotificationManager::class.java))
            .setNotificationListenerAccessGranted(ComponentName(app, NotifListener::class.java), true)
        vm.permissionsChanged()
        // The system binds the listener and hands it WhatsApp's notification.
        Robolectric.buildService(NotifListener::class.java).create().get()
            .run { onListenerConnected(); onNotificationPosted(notification(app, "WhatsApp", "Budi", "Jadi rapat jam 3?")) }
        // To-do stores the notification in ArkaStore as "title: text"; the write is awaited
        // because it is not immediate.
        compose.onNodeWithText("To-do").performClick()
        vm.state.await { ArkaStore(app).todos().any { it.text == "Budi: Jadi rapat jam 3?" } }
        compose.onNodeWithText("Balas").performClick()
        // Balas starts ARKA with a query that quotes the message text.
        assertEquals(true, started().getStringExtra("arka.query")?.contains("\"Jadi rapat jam 3?\""))
        compose.onNodeWithText("Ringkas").performClick()
        assertEquals(NotifStore.digestPrompt(vm.state.value.notifs), started().getStringExtra("arka.query"))
        // NotifStore is reached statically, so its items outlive this activity and are cleared
        // here for later tests.
        NotifStore.clear()
    }

    @Test
    fun dockAndMiniAppEditsKeepTheirRulesAndPersist() = home { _, vm ->
        val apps = (1..7).map { AppEntry("k$it", "App $it", "p$it", ComponentName("p$it", "M"), Process.myUserHandle(), AppCategory.LAINNYA, false) }
        apps.forEach(vm::toggleDock)
        // The first six fill the dock; the seventh is refused with this toast.
        assertEquals("Dock penuh (maks. 6). Lepas satu app dulu.", ShadowToast.getTextOfLatestToast())
        vm.moveDock(0, 1)
        vm.replaceDock(5, apps[6])
        vm.toggleDock(apps[2])
        // Trace: k1..k6, then the move gives k2,k1,k3,k4,k5,k6, the replace at 5 gives
        // k2,k1,k3,k4,k5,k7, and toggling k3 removes it.
        assertEquals(listOf("k2", "k1", "k4", "k5", "k7"), vm.state.value.dock.map { it.key })
        vm.toggleMini(MiniApp.AGENDA)
        vm.moveMini(0, 1)
        val minis = MiniApp.entries - MiniApp.AGENDA
        // A fresh LauncherViewModel reads the same order, so removing AGENDA and swapping the
        // first two minis were persisted.
        assertEquals(listOf(minis[1], minis[0]) + minis.drop(2), LauncherViewModel(app).state.value.dockMinis)
        // resetDock empties the app dock and brings back every mini app in entry order.
        vm.resetDock()
        assertEquals(emptyList<AppEntry>() to MiniApp.entries, vm.state.value.run { dock to dockMinis })
    }

    @Test
    fun briefingReadsTodaysEventsOnlyWithTheCalendarPermission() {
        Robolectric.setupContentProvider(CalendarProvider::class.java, android.provider.CalendarContract.AUTHORITY)
        // Today at 09:00 local time as epoch milliseconds, the time the briefing must show.
        val nine = LocalDate.now().atTime(9, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
        app.contentResolver.insert(Events.CONTENT_URI, ContentValues().apply {
            put(Events.CALENDAR_ID, 1); put(Events.TITLE, "Rapat"); put(Events.DTSTART, nine); put(Events.DTEND, nine + 3_600_000)
        })
        ArkaStore(app).addTodo("beli galon", "")
        assertEquals(Briefing(emptyList(), listOf("beli galon"), false), BriefingSource.load(app))
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR)
        // With the permission granted, the event reads as the hour with a dot and then the title.
        assertEquals(Briefing(listOf("09.00 Rapat"), listOf("beli galon"), true), BriefingSource.load(app))
    }
}
