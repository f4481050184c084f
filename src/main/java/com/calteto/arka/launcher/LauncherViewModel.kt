/*
 * Keeps the launcher's whole home-screen state in one HomeState flow that the UI observes. The
 * flow is seeded from the "home" SharedPreferences and then updated by app loads, the notification
 * store, a briefing refresh each minute, clipboard reads, search and router model downloads.
 * Preference setters write SharedPreferences first and then copy the same value into state, so
 * both always agree. A search runs in three stages: search() debounces, computeSearch() builds
 * results off the main thread, and a later router call reaches onRouted(), which can put a ROUTE
 * action first. Actions launch intents through start(), and onCleared() releases the router and
 * the package callback.
 */
package com.calteto.arka.launcher

import android.Manifest
import android.app.Application
import android.app.SearchManager
import android.content.Context
import android.content.Intent
import android.content.pm.LauncherApps
import android.content.pm.PackageManager
import android.content.ClipboardManager
import android.net.Uri
import android.os.SystemClock
import android.provider.AlarmClock
import android.provider.ContactsContract
import android.widget.Toast
import androidx.core.net.toUri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.calteto.arka.ArkaStore
import com.calteto.arka.launcher.Commands.ClipKind
import com.calteto.arka.launcher.Commands.Cmd
import com.calteto.arka.launcher.miniapps.MiniApp
import com.calteto.arka.launcher.miniapps.MiniWidgets
import com.calteto.arka.launcher.router.Router
import com.calteto.arka.launcher.router.RouterClient
import com.calteto.arka.launcher.ui.Wallpaper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import java.util.concurrent.CancellationException

class LauncherViewModel(app: Application) : AndroidViewModel(app) {

    private val context: Context = app.applicationContext
    val repo = AppRepository(context)
    private val prefs = context.getSharedPreferences("home", Context.MODE_PRIVATE)

    /**
     * On first run the orbital_v1 flag is unset, so this branch sets the flag and stores ORBITAL
     * together; later runs parse the stored name, and an absent or unknown name makes valueOf
     * throw, which runCatching turns into ORBITAL.
     */
    private val _state = MutableStateFlow(
        HomeState(
            // Sekali saja: ORBITAL dipasang sebagai wallpaper bawaan.
            wallpaper = if (!prefs.getBoolean("orbital_v1", false)) {
                prefs.edit().putBoolean("orbital_v1", true).putString("wallpaper", "ORBITAL").apply()
                Wallpaper.ORBITAL
            } else {
                runCatching { Wallpaper.valueOf(prefs.getString("wallpaper", "")!!) }.getOrDefault(Wallpaper.ORBITAL)
            },
            showArkaApps = prefs.getBoolean("show_arka_apps", true),
            dockMinis = prefs.getString("dock_minis", null)?.split(",")
                ?.mapNotNull { id -> MiniApp.byId(id) }
                ?: MiniApp.entries,
            intro = !prefs.getBoolean("intro_done", false),
        )
    )
    val state: StateFlow<HomeState> = _state.asStateFlow()

    /**
     * The router reports the query it was given, the chosen intent key, its confidence and the
     * time taken in milliseconds; all four go straight to onRouted().
     */
    private val router = RouterClient(context) { q, key, conf, ms -> onRouted(q, key, conf, ms) }

    private var appsCallback: LauncherApps.Callback? = null
    private var searchJob: Job? = null

    /**
     * The package callback calls reloadApps() again whenever installed apps change, and the
     * briefing loop stops when viewModelScope is cancelled in onCleared.
     */
    init {
        reloadApps()
        refreshRouter()
        appsCallback = repo.registerCallback { reloadApps() }
        viewModelScope.launch {
            NotifStore.items.collect { list -> _state.update { s -> s.copy(notifs = list) } }
        }
        // Segarkan briefing tiap menit selama scope aktif.
        viewModelScope.launch {
            while (isActive) {
                refreshBriefing()
                delay(60_000L)
            }
        }
    }

    /** Muat ulang daftar app di background. */
    fun reloadApps() {
        // The favorites, dock and suggestions are all derived from the same freshly loaded list in
        // one update, so the UI never sees them built from different app lists.
        viewModelScope.launch(Dispatchers.Default) {
            val all = repo.loadApps()
            _state.update { s ->
                s.copy(
                    apps = all,
                    favorites = repo.favorites(all),
                    dock = repo.dock(all),
                    suggestions = repo.suggestions(all),
                )
            }
        }
    }

    /** Segarkan sugesti + izin-status saat home kembali ke atas. */
    fun onResume() {
        // Suggestions are recomputed from the apps already in state, so no reload happens, and
        // permission-dependent flags are read again because they may have changed while the home
        // was in the background.
        _state.update { s ->
            s.copy(
                suggestions = repo.suggestions(s.apps),
                notifAccess = NotifStore.isEnabled(context),
                contactsAllowed = granted(Manifest.permission.READ_CONTACTS),
                isDefaultHome = isDefaultHome(),
            )
        }
        refreshBriefing()
        refreshMiniInfo()
    }

    /** Baca lagi nilai widget mini. */
    private fun refreshMiniInfo() {
        viewModelScope.launch(Dispatchers.IO) {
            val info = MiniWidgets.load(context)
            _state.update { s -> s.copy(miniInfo = info) }
        }
    }

    /** Rakit paket briefing di background. */
    private fun refreshBriefing() {
        viewModelScope.launch(Dispatchers.IO) {
            val b = runCatching { BriefingSource.load(context) }.getOrNull()
            _state.update { s -> s.copy(briefing = b) }
        }
    }

    /** Baca clipboard saat home mendapat fokus; isi yang ada ditampilkan sebagai klip. */
    fun onFocus() {
        // takeIf keeps getItemAt(0) from being called on an empty clip.
        val clip = context.getSystemService(ClipboardManager::class.java)
            .primaryClip?.takeIf { it.itemCount > 0 }
        val text = clip?.getItemAt(0)?.coerceToText(context)?.toString()?.trim()
        _state.update {
            // Only the stored text is cut to 500 characters; classify sees the full trimmed text.
            // Empty or blank clipboard content clears the clip.
            it.copy(clip = if (text.isNullOrEmpty()) null else Clip(text.take(500), Commands.classify(text)))
        }
    }

    fun clearClip() = _state.update { it.copy(clip = null) }

    fun go(screen: Screen) {
        // Moving to any screen other than SEARCH discards the search results, so coming back
        // starts from an empty query.
        _state.update { s -> s.copy(screen = screen, search = if (screen == Screen.SEARCH) s.search else SearchResults()) }
    }

    // --- Preferensi ---
    fun setWallpaper(w: Wallpaper) {
        prefs.edit().putString("wallpaper", w.name).apply()
        _state.update { it.copy(wallpaper = w) }
    }
    fun showIntro() = _state.update { it.copy(intro = true) }
    fun finishIntro() {
        prefs.edit().putBoolean("intro_done", true).apply()
        _state.update { it.copy(intro = false) }
    }
    fun setShowArkaApps(on: Boolean) {
        prefs.edit().putBoolean("show_arka_apps", on).apply()
        _state.update { it.copy(showArkaApps = on) }
    }

    // --- Dock slot kustom (maks. 6, bisa disusun ulang) ---
    private fun saveDock(next: List<AppEntry>) {
        repo.setDock(next)
        _state.update { it.copy(dock = next) }
    }

    /**
     * Dock membership is matched on key rather than on object equality, so an AppEntry rebuilt by
     * a reload still counts as the same app.
     */
    fun isInDock(app: AppEntry) = _state.value.dock.any { it.key == app.key }

    /**
     * A present app is removed. A missing app is appended only while the dock holds fewer than
     * MAX_DOCK entries; otherwise a toast is shown and nothing changes.
     */
    fun toggleDock(app: AppEntry) {
        val cur = _state.value.dock
        if (cur.any { it.key == app.key }) {
            saveDock(cur.filterNot { it.key == app.key })
        } else if (cur.size >= MAX_DOCK) {
            toast("Dock penuh (maks. $MAX_DOCK). Lepas satu app dulu.")
        } else {
            saveDock(cur + app)
        }
    }

    /**
     * For example, with three entries, moveDock(2, -1) gives to = 1, so the last app moves into
     * the middle slot; if either end is out of range the call does nothing.
     */
    fun moveDock(from: Int, by: Int) {
        val list = _state.value.dock.toMutableList()
        val to = from + by
        if (from in list.indices && to in list.indices) {
            list.add(to, list.removeAt(from))
            saveDock(list)
        }
    }

    /** Ganti isi slot [index] dengan app lain. */
    fun replaceDock(index: Int, app: AppEntry) {
        // The app is first removed from any slot it already holds, which can shift indices. For
        // example, [A,B,C] with replaceDock(0, C) becomes [A,B] and then [C,B]. An index past the
        // end appends instead, and take(MAX_DOCK) caps the result.
        val list = _state.value.dock.filterNot { it.key == app.key }.toMutableList()
        if (index in list.indices) list[index] = app else list.add(app)
        saveDock(list.take(MAX_DOCK))
    }

    /**
     * Removing dock_minis makes both this state and the next cold start fall back to every MiniApp
     * entry.
     */
    fun resetDock() {
        repo.resetDock()
        prefs.edit().remove("dock_minis").apply()
        _state.update { it.copy(dock = repo.dock(it.apps), dockMinis = MiniApp.entries) }
    }

    // --- Dock modul: widget-aplikasi yang dipilih user (bisa disusun ulang) ---
    private fun saveMinis(next: List<MiniApp>) {
        prefs.edit().putString("dock_minis", next.joinToString(",") { it.id }).apply()
        _state.update { it.copy(dockMinis = next) }
    }
    fun toggleMini(app: MiniApp) {
        val cur = _state.value.dockMinis
        // Membership and removal use MiniApp equality, so toggling an entry twice restores the
        // previous list minus its position.
        saveMinis(if (app in cur) cur - app else cur + app)
    }
    fun moveMini(from: Int, by: Int) {
        val list = _state.value.dockMinis.toMutableList()
        val to = from + by
        if (from in list.indices && to in list.indices) {
            list.add(to, list.removeAt(from)); saveMinis(list)
        }
    }

    fun launch(app: AppEntry) {
        repo.launch(app)
        go(Screen.HOME)
    }

    fun toggleFavorite(app: AppEntry) {
        val current = _state.value.favorites
        // Adding appends and then keeps the first 12 entries; removal matches on key, like the
        // dock.
        val next = if (current.any { it.key == app.key }) current.filterNot { it.key == app.key }
        else (current + app).take(12)
        repo.setFavorites(next)
        _state.update { it.copy(favorites = next) }
    }

    // --- Pencarian: bangun aksi momen, didebounce + dipadukan Router secara asinkron ---
    fun search(q: String) {
        // Cancelling the previous job means only the latest keystroke's computation and router
        // call can finish. The query itself is written at once so the text field is never stale.
        searchJob?.cancel()
        _state.update { s -> s.copy(search = s.search.copy(query = q)) }
        searchJob = viewModelScope.launch {
            delay(80)
            val results = withContext(Dispatchers.Default) { computeSearch(q) }
            // Results are applied only if the query has not changed while computeSearch ran on
            // Default.
            _state.update { s -> if (s.search.query == q) s.copy(search = results) else s }
            // Router berjalan setelah jeda pengetikan.
            delay(350)
            // The router gets the trimmed query, which is why onRouted compares against the
            // trimmed state query.
            if (_state.value.search.query == q) router.route(q.trim())
        }
    }

    private fun computeSearch(q: String): SearchResults {
        val query = q.trim()
        // A blank query returns empty results but keeps the raw text, spaces included, as the
        // query.
        if (query.isEmpty()) return SearchResults(query = q)

        // Apps whose label scores zero are dropped, and the best eight are kept in descending
        // score order.
        val apps = _state.value.apps
            .map { it to Commands.score(it.label, query) }
            .filter { it.second > 0 }
            .sortedByDescending { it.second }
            .take(8)
            .map { it.first }

        val cmds = Commands.parse(query)
        // The contact lookup uses the name from the first Call or Message command, or the whole
        // query when there is none. It runs only when contacts permission was seen granted at the
        // last resume.
        val who = cmds.firstNotNullOfOrNull {
            when (it) { is Cmd.Call -> it.who; is Cmd.Message -> it.who; else -> null }
        } ?: query
        val people = if (_state.value.contactsAllowed) contacts(who) else emptyList()

        val actions = buildList {
            for (c in cmds) when (c) {
                is Cmd.Call -> {
                    val pick = people.firstOrNull()
                    // Without a matching contact, the spoken target is reduced to digits and '+'.
                    // For example, "+62 812-345" becomes "+62812345" (9 characters) and is
                    // dialled, while a plain name becomes empty, fails the 5-character minimum and
                    // adds no call action.
                    val number = pick?.number ?: c.who.filter { it.isDigit() || it == '+' }.takeIf { it.length >= 5 }
                    if (number != null) {
                        val name = pick?.name ?: number
                        add(Action("Telepon $name", number, Action.Kind.CALL) { dial(number) })
                    }
                }
                is Cmd.Message -> people.firstOrNull()?.let { p ->
                    add(Action("Kirim pesan ke ${p.name}", p.number, Action.Kind.MESSAGE) { sms(p.number) })
                }
                is Cmd.Timer -> add(Action("Pasang timer ${durationText(c.seconds)}",
                    c.label.ifEmpty { "Aplikasi Jam" }, Action.Kind.TIMER) { timer(c) })
                is Cmd.Alarm -> add(Action("Pasang alarm %02d.%02d".format(c.hour, c.minute),
                    "Aplikasi Jam", Action.Kind.ALARM) { alarm(c) })
                is Cmd.Setting -> add(Action("Buka ${c.item.label}", "Setelan", Action.Kind.SETTING) {
                    start(Intent(c.item.action))
                })
                is Cmd.OpenApp -> Unit
            }

            // The ARKA and web actions are appended after any command actions for every non-blank
            // query.
            add(Action("Tanya ARKA", "“$query”", Action.Kind.ARKA) { AiIntents.ask(context, query) })
            add(Action("Cari di web", "“$query”", Action.Kind.WEB) {
                start(Intent(Intent.ACTION_WEB_SEARCH).putExtra(SearchManager.QUERY, query))
            })
        }

        // contacts() can return up to six people, but only four are shown; the call and message
        // actions use the first one.
        return SearchResults(query = q, actions = actions, apps = apps, contacts = people.take(4))
    }

    /**
     * Rows with a null name or number are skipped, and a repeated display name is kept only once.
     * A SecurityException ends the loop and returns whatever was already collected.
     */
    private fun contacts(name: String): List<Contact> {
        if (name.isBlank()) return emptyList()
        val uri = Uri.withAppendedPath(
            ContactsContract.CommonDataKinds.Phone.CONTENT_FILTER_URI, Uri.encode(name)
        )
        val projection = arrayOf(
            ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
            ContactsContract.CommonDataKinds.Phone.NUMBER,
        )
        val out = ArrayList<Contact>()
        try {
            context.contentResolver.query(uri, projection, null, null, null)?.use { c ->
                while (c.moveToNext() && out.size < 6) {
                    val n = c.getString(0) ?: continue
                    val num = c.getString(1) ?: continue
                    if (out.none { it.name == n }) out.add(Contact(n, num))
                }
            }
        } catch (_: SecurityException) { /* izin dicabut saat berjalan */ }
        return out
    }

    /**
     * For example, 7200 gives "2 jam", 120 gives "2 menit" and 90 gives "90 detik". Exact hours
     * are checked first, so 3600 never shows as "60 menit".
     */
    private fun durationText(s: Int): String = when {
        s % 3600 == 0 -> "${s / 3600} jam"
        s % 60 == 0 -> "${s / 60} menit"
        else -> "$s detik"
    }

    // --- Aksi ---
    fun dial(number: String) =
        start(Intent(Intent.ACTION_DIAL, "tel:${Uri.encode(number)}".toUri()))

    fun sms(number: String) =
        start(Intent(Intent.ACTION_SENDTO, "smsto:${Uri.encode(number)}".toUri()))

    /**
     * EXTRA_SKIP_UI asks the clock app to set the timer without opening its screen, and a label is
     * attached only when one was parsed.
     */
    private fun timer(c: Cmd.Timer) {
        val i = Intent(AlarmClock.ACTION_SET_TIMER)
            .putExtra(AlarmClock.EXTRA_LENGTH, c.seconds)
            .putExtra(AlarmClock.EXTRA_SKIP_UI, true)
        if (c.label.isNotEmpty()) i.putExtra(AlarmClock.EXTRA_MESSAGE, c.label)
        start(i)
        toast("Timer ${durationText(c.seconds)} dipasang")
    }

    private fun alarm(c: Cmd.Alarm) {
        val i = Intent(AlarmClock.ACTION_SET_ALARM)
            .putExtra(AlarmClock.EXTRA_HOUR, c.hour)
            .putExtra(AlarmClock.EXTRA_MINUTES, c.minute)
            .putExtra(AlarmClock.EXTRA_SKIP_UI, true)
        start(i)
        toast("Alarm %02d.%02d dipasang".format(c.hour, c.minute))
    }

    /** Aksi utama tray clipboard, sesuai jenis terdeteksi. */
    fun clipAction(clip: Clip) {
        val t = clip.text
        when (clip.kind) {
            ClipKind.PHONE -> dial(t)
            ClipKind.URL -> start(Intent(Intent.ACTION_VIEW,
                (if (!t.startsWith("http")) "https://$t" else t).toUri()))
            ClipKind.EMAIL -> start(Intent(Intent.ACTION_SENDTO, "mailto:$t".toUri()))
            ClipKind.ADDRESS -> start(Intent(Intent.ACTION_VIEW, "geo:0,0?q=${Uri.encode(t)}".toUri()))
            // Lacak kiriman / teks lain dibagikan lewat AiIntents.
            ClipKind.TRACKING, ClipKind.TEXT -> AiIntents.share(context, t)
        }
    }

    fun clipActionLabel(kind: ClipKind) = when (kind) {
        ClipKind.PHONE -> "Telepon"
        ClipKind.URL -> "Buka"
        ClipKind.EMAIL -> "Tulis email"
        ClipKind.ADDRESS -> "Buka peta"
        ClipKind.TRACKING -> "Tanya ARKA"
        ClipKind.TEXT -> "Aksi AI"
    }

    // --- Tray notifikasi (lapisan-pra-aplikasi) ---

    fun openNotif(n: Notif) {
        // A notification whose PendingIntent has been cancelled throws on send(), and the error is
        // ignored so the tap does nothing.
        try { n.contentIntent?.send() } catch (_: Exception) { /* intent kedaluwarsa */ }
    }

    fun notifToTodo(n: Notif) {
        viewModelScope.launch(Dispatchers.IO) {
            // The to-do text is "title: text" cut to 140 characters. The toast is shown on Main,
            // and the briefing is reloaded after the write.
            ArkaStore(context).addTodo("${n.title}: ${n.text}".take(140), "")
            withContext(Dispatchers.Main) { toast("Ditambahkan ke to-do") }
            refreshBriefing()
        }
    }

    /** Minta ARKA membuat draf balasan untuk notifikasi. */
    fun notifReply(n: Notif) {
        AiIntents.ask(context,
            "Buatkan draf balasan singkat dan sopan untuk pesan dari ${n.title} ini: \"${n.text}\". Tulis drafnya saja.")
    }

    fun summarizeNotifs() {
        val prompt = NotifStore.digestPrompt(_state.value.notifs)
        AiIntents.ask(context, prompt)
    }

    private fun granted(permission: String) =
        context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED

    /** Izin berubah → segarkan status seperti saat resume. */
    fun permissionsChanged() = onResume()

    /**
     * This returns true only when the default activity resolved for the HOME intent belongs to
     * this app's own package.
     */
    private fun isDefaultHome(): Boolean {
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
        val pkg = context.packageManager
            .resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY)
            ?.activityInfo?.packageName
        return pkg == context.packageName
    }

    /**
     * Hasil router disuntikkan sebagai aksi pertama hanya bila query masih sama & confidence
     * memenuhi ambang.
     */
    private fun onRouted(query: String, intentKey: String, confidence: Float, ms: Long) {
        // The result is dropped if the query changed while the router ran, if confidence is below
        // Router.MIN_CONFIDENCE, if the key is "chat", or if the intent has no destination.
        if (_state.value.search.query.trim() != query) return          // query sudah berganti
        if (confidence < Router.MIN_CONFIDENCE || intentKey == "chat") return          // tak cukup yakin / obrolan
        val mini = Router.destination(intentKey) ?: return // niat tak punya tujuan layar
        // The subtitle shows confidence as a whole percent, so 0.876 becomes "87%".
        val action = Action(
            "Buka ${mini.title}",
            "Saran router · ${(confidence * 100).toInt()}% · $ms ms",
            Action.Kind.ROUTE,
        ) {
            if (mini == MiniApp.READER) MiniWidgets.readWith(context, query) else mini.open(context)
        }
        // The query is checked again inside update because state may have changed since the first
        // check. Any older ROUTE action is removed so that at most one sits at the front.
        _state.update { s ->
            if (s.search.query.trim() != query) s
            else s.copy(search = s.search.copy(actions = listOf(action) + s.search.actions.filterNot { it.kind == Action.Kind.ROUTE }))
        }
    }

    // --- Model router ---

    private var routerJob: Job? = null

    private fun refreshRouter() {
        val a = Router.ASSETS
        _state.update {
            it.copy(router = it.router.copy(installed = a.isInstalled(context),
                downloadedBytes = a.downloadedBytes(context), totalBytes = a.totalBytes))
        }
    }

    /**
     * A second call while a download is running is ignored.
     */
    fun downloadRouter() {
        if (routerJob?.isActive == true) return
        val asset = Router.ASSETS
        _state.update { it.copy(router = it.router.copy(downloading = true, message = "")) }
        routerJob = viewModelScope.launch(Dispatchers.IO) {
            // Progress updates are limited to at most one per second. Because lastTick starts at
            // 0, the first callback normally updates at once.
            var lastTick = 0L
            try {
                asset.download(context) { done, total ->
                    val now = SystemClock.elapsedRealtime()
                    if (now - lastTick > 1000L) {
                        lastTick = now
                        _state.update { it.copy(router = it.router.copy(downloadedBytes = done, totalBytes = total)) }
                    }
                }
                // On success downloadedBytes is set to the asset's declared total rather than the
                // last reported count.
                _state.update { it.copy(router = it.router.copy(installed = true, downloading = false,
                    downloadedBytes = asset.totalBytes)) }
            } catch (_: CancellationException) {
                _state.update { it.copy(router = it.router.copy(downloading = false,
                    downloadedBytes = asset.downloadedBytes(context))) }
            } catch (e: Exception) {
                _state.update { it.copy(router = it.router.copy(downloading = false,
                    downloadedBytes = asset.downloadedBytes(context), message = e.message ?: "Unduhan gagal.")) }
            }
        }
    }

    /** Batalkan unduhan yang sedang berjalan. */
    fun pauseRouter() = routerJob?.cancel()

    /**
     * The loaded router is released before its files are deleted, and the state is then re-read so
     * installed and byte counts match the disk.
     */
    fun deleteRouter() {
        router.release()
        Router.ASSETS.delete(context)
        refreshRouter()
    }

    /**
     * The package callback registered in init is unregistered here.
     */
    override fun onCleared() {
        router.release()
        appsCallback?.let { repo.unregisterCallback(it) }
        super.onCleared()
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK is needed because activities are started from the application
     * context, not from an Activity. Any exception, including a missing handler, becomes a toast.
     */
    private fun start(intent: Intent) {
        try {
            context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (_: Exception) {
            toast("Tidak ada aplikasi yang bisa membuka ini")
        }
    }

    private fun toast(msg: String) =
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()

    companion object {
        // MAX_DOCK caps the dock in both toggleDock() and replaceDock().
        const val MAX_DOCK = 6
    }
}
