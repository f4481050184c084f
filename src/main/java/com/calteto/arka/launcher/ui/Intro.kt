/*
 * Shows a five-page onboarding flow over an orbit background drawn on a Canvas, with a translucent
 * fog layer on top. IntroScreen owns the pager state and a coroutine scope. The back handler, the
 * skip label and the lime action pill all move through the pages with that scope, or call onDone
 * to leave. Each page index maps to one private page composable. The last page, Setup, reads
 * HomeState flags to show each permission row as done or still to set, and sends taps to the
 * caller's callbacks.
 */
package com.calteto.arka.launcher.ui

import androidx.activity.compose.BackHandler
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowForward
import androidx.compose.material.icons.rounded.CalendarMonth
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.Home
import androidx.compose.material.icons.rounded.KeyboardDoubleArrowDown
import androidx.compose.material.icons.rounded.KeyboardDoubleArrowUp
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material.icons.rounded.Notifications
import androidx.compose.material.icons.rounded.PhoneAndroid
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material.icons.rounded.SwipeLeft
import androidx.compose.material.icons.rounded.WifiOff
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calteto.arka.ModelCatalog
import com.calteto.arka.launcher.HomeState
import com.calteto.arka.launcher.miniapps.HfAssets
import com.calteto.arka.launcher.miniapps.MiniApp
import kotlinx.coroutines.launch

/**
 * Page count shared by the pager, the "n/5" counter, the dot row and the last-page check. The page
 * switch below handles indices 0 to 3 and sends every other index to Setup.
 */
private const val PAGES = 5

/**
 * Intro / onboarding. Latar orbit lewat [Canvas], kaca HUD lewat [hud],
 * aksen lime untuk aksi.
 */
@Composable
fun IntroScreen(
    state: HomeState,
    onMakeDefault: () -> Unit,
    onNotifAccess: () -> Unit,
    onCalendar: () -> Unit,
    onDone: () -> Unit,
) {
    // The pager takes a lambda for its count, so the count is read from PAGES each time it is
    // needed rather than stored once.
    val pager = rememberPagerState(pageCount = { PAGES })
    val scope = rememberCoroutineScope()
    // True only on index 4, which is PAGES - 1. It hides and disables the skip label, changes the
    // pill's text to MULAI and makes the pill call onDone instead of advancing.
    val last = pager.currentPage == PAGES - 1

    // Back: pindah ke halaman sebelumnya; dari halaman pertama menutup intro.
    BackHandler {
        // animateScrollToPage suspends, so it runs in the remembered scope. For example, back on
        // page index 2 animates to index 1, while back on index 0 calls onDone.
        if (pager.currentPage > 0) scope.launch { pager.animateScrollToPage(pager.currentPage - 1) } else onDone()
    }

    // Children draw in order, so the void background sits under the orbit canvas, then the 55%
    // fog, then the content column on top.
    Box(Modifier.fillMaxSize().background(Orbit.void)) {
        // Lautan orbit di belakang seluruh intro.
        Canvas(Modifier.fillMaxSize()) { drawOrbital() }
        // Kabut tipis agar teks selalu terbaca.
        Box(Modifier.fillMaxSize().background(Orbit.void.copy(alpha = 0.55f)))

        Column(
            Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding(),
        ) {
            // ── Bar atas: brand + lewati ──
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 22.dp, vertical = 14.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The weight lets the brand text take all free width, which pushes the counter and
                // skip label to the right edge.
                Text("ARKA HOME // INTRO", Modifier.weight(1f), style = mono(11.sp, 600, Orbit.ice, spacing = 2.sp))
                // The counter is one-based, so page index 0 shows "1/5" and index 4 shows "5/5".
                Text("${pager.currentPage + 1}/$PAGES", style = mono(11.sp, 500))
                Spacer(Modifier.width(16.dp))
                // On the last page, clickable is disabled as well as made transparent, so the
                // invisible label cannot still trigger onDone.
                Text(
                    "LEWATI",
                    Modifier
                        .alpha(if (last) 0f else 1f) // tetap memakan tempat, tapi tak terlihat
                        .clip(RoundedCornerShape(8.dp))
                        .clickable(enabled = !last, role = Role.Button, onClick = onDone)
                        .padding(horizontal = 8.dp, vertical = 6.dp),
                    style = mono(12.sp, 600, Orbit.bone, spacing = 1.4.sp),
                )
            }

            // ── Halaman ──
            HorizontalPager(state = pager, modifier = Modifier.weight(1f)) { page ->
                Column(
                    Modifier.fillMaxSize()
                        .verticalScroll(rememberScrollState())
                        .padding(horizontal = 26.dp, vertical = 8.dp),
                    verticalArrangement = Arrangement.spacedBy(16.dp),
                ) {
                    // Indices 0 to 3 are fixed pages, and only the else branch receives state and
                    // the permission callbacks.
                    when (page) {
                        0 -> Welcome()
                        1 -> Private()
                        2 -> Apps()
                        3 -> Gestures()
                        else -> Setup(state, onMakeDefault, onNotifAccess, onCalendar)
                    }
                }
            }

            // ── Bar bawah: indikator + aksi ──
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 22.dp, vertical = 18.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Weight 1f gives the dot row all remaining width and keeps the action pill at the
                // right edge.
                Row(
                    Modifier.weight(1f),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    // Draws one dot per page. Only the dot whose index equals currentPage is
                    // active.
                    repeat(PAGES) { i ->
                        val active = i == pager.currentPage
                        // Width animates between 7 dp and 22 dp while the height stays at 7 dp.
                        // With CircleShape clipping, an inactive dot is a circle and the active
                        // one is a pill, and the colour animates alongside.
                        val w by animateDpAsState(if (active) 22.dp else 7.dp, label = "dot")
                        val c by animateColorAsState(if (active) Orbit.lime else Orbit.wire, label = "dotColor")
                        Box(Modifier.width(w).height(7.dp).clip(CircleShape).background(c))
                    }
                }
                // Aksi utama: lime pill.
                Row(
                    Modifier
                        .clip(CircleShape)
                        .background(Orbit.lime)
                        .clickable(role = Role.Button) {
                            // On index 3 a tap scrolls to index 4. There, last becomes true, so
                            // the next tap calls onDone instead of scrolling.
                            if (last) onDone() else scope.launch { pager.animateScrollToPage(pager.currentPage + 1) }
                        }
                        .padding(horizontal = 22.dp, vertical = 13.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // The label and the click action both come from the same last flag, so they
                    // always switch together.
                    Text(if (last) "MULAI" else "LANJUT", style = mono(13.sp, 700, Orbit.onLime, spacing = 1.6.sp))
                    Icon(Icons.AutoMirrored.Rounded.ArrowForward, null, Modifier.size(18.dp), tint = Orbit.onLime)
                }
            }
        }
    }
}

// ─── Halaman ───

@Composable
private fun ColumnScope.Welcome() {
    // The top spacer and the centred 168 dp orb fill the upper part of the welcome page before the
    // heading.
    Spacer(Modifier.height(24.dp))
    Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) { Orb(168.dp, animated = true) }
    Spacer(Modifier.height(12.dp))
    Text("Selamat datang di\nARKA Home", style = display(34.sp))
    Text(
        "Launcher Android dengan asisten AI yang tinggal di HP kamu. Jam, agenda, notifikasi, dan app ada di satu layar, dan ARKA siap membantu kapan saja.",
        style = text(16.sp, 400, color = Orbit.bone.copy(alpha = 0.85f)).copy(lineHeight = 24.sp),
    )
    // A pill-shaped tag drawn by Tag below.
    Tag("GEMMA 4 · OFFLINE · BAHASA INDONESIA")
}

@Composable
private fun ColumnScope.Private() {
    // Heading puts the small lime tag above the large title.
    Heading("AI di HP, bukan di server", "PRIVASI")
    // The size text comes from the E2B catalog entry's byte count through HfAssets.gb. It is used
    // only in the offline point's body string.
    val size = HfAssets.gb(ModelCatalog.E2B.sizeBytes)
    Point(
        Icons.Rounded.PhoneAndroid,
        "Berjalan di HP ini",
        "Gemma 4 dari Google berjalan langsung di prosesor HP. Tidak ada akun dan tidak ada langganan.",
    )
    Point(
        Icons.Rounded.WifiOff,
        "Tetap jalan tanpa internet",
        "Model (±$size) diunduh sekali lewat Wi-Fi. Setelah itu ARKA menjawab walau HP sedang offline.",
    )
    Point(
        Icons.Rounded.Lock,
        "Data kamu tidak dikirim",
        "Notifikasi, kontak, kalender, foto, dan catatan diproses di HP. Fitur yang butuh internet, seperti Riset, cuaca, dan ringkas link, hanya jalan saat kamu memintanya.",
    )
}

@Composable
private fun ColumnScope.Apps() {
    // The count in the heading comes from MiniApp.entries, so it follows the number of enum
    // entries without a hard-coded number.
    Heading("${MiniApp.entries.size} mini app bawaan", "MINI APP")
    Text(
        "Masing-masing untuk satu pekerjaan, semuanya berjalan di HP. Buka dari baris app ARKA atau dock di home.",
        style = text(15.sp, 400, color = Orbit.mist).copy(lineHeight = 22.sp),
    )
    // FlowRow moves chips to a new line when the row width runs out, with 10 dp gaps both across
    // and down.
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // One chip per MiniApp entry, in declaration order, showing its icon and title.
        MiniApp.entries.forEach { app ->
            Row(
                Modifier
                    .hud(RoundedCornerShape(14.dp), Orbit.hull.copy(alpha = 0.9f))
                    .padding(horizontal = 12.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Icon(app.icon, null, Modifier.size(18.dp), tint = Orbit.ice)
                Text(app.title, style = text(14.sp, 600))
            }
        }
    }
}

@Composable
private fun ColumnScope.Gestures() {
    // Each Point below pairs a direction or action icon with a short explanation.
    Heading("Gerakan dasar", "CARA PAKAI")
    Point(
        Icons.Rounded.KeyboardDoubleArrowUp,
        "Geser ke atas",
        "Membuka semua aplikasi, tersusun per kategori.",
    )
    Point(
        Icons.Rounded.KeyboardDoubleArrowDown,
        "Geser ke bawah",
        "Membuka ringkasan notifikasi.",
    )
    Point(
        Icons.Rounded.SwipeLeft,
        "Geser dock melengkung",
        "Geser dock di bawah untuk memilih mini app. Panel di atasnya menampilkan ringkasan app itu.",
    )
    Point(
        Icons.Rounded.Search,
        "Ketik atau ucapkan",
        "Cari app, kontak, atau tulis kalimat biasa seperti \"catat bakso 25rb\". ARKA bisa menyarankan mini app yang cocok.",
    )
}

@Composable
private fun ColumnScope.Setup(
    state: HomeState,
    onMakeDefault: () -> Unit,
    onNotifAccess: () -> Unit,
    onCalendar: () -> Unit,
) {
    // Each row below reflects a live flag from HomeState. A row already granted turns lime and can
    // no longer be tapped.
    Heading("Siapkan, kalau mau", "IZIN")
    Text(
        "Semua opsional dan bisa diubah nanti di Pengaturan. Tanpa izin ini ARKA tetap jalan, hanya fiturnya lebih sedikit.",
        style = text(15.sp, 400, color = Orbit.mist).copy(lineHeight = 22.sp),
    )
    // isDefaultHome decides whether this row shows as done. Otherwise a tap calls onMakeDefault.
    SetupRow(Icons.Rounded.Home, "Jadikan launcher utama", "Tombol Home membuka ARKA Home.", state.isDefaultHome, onMakeDefault)
    // notifAccess plays the same role for the notification-access row.
    SetupRow(Icons.Rounded.Notifications, "Akses notifikasi", "Untuk ringkasan dan hub Notif.", state.notifAccess, onNotifAccess)
    // briefing can be null. Comparing with == true treats a missing briefing the same as calendar
    // access not granted.
    SetupRow(Icons.Rounded.CalendarMonth, "Kalender", "Agenda hari ini tampil di home.", state.briefing?.calendarAllowed == true, onCalendar)
}

// ─── Komponen intro ───

@Composable
private fun Heading(title: String, tag: String) {
    // The 20 dp spacer separates the heading from the content above it, since the page column adds
    // its own 16 dp gaps too.
    Spacer(Modifier.height(20.dp))
    Text(tag, style = mono(11.sp, 600, Orbit.lime, spacing = 2.sp))
    Text(title, style = display(30.sp))
}

@Composable
private fun Tag(label: String) {
    // The tag passes an explicit ice edge colour to hud, unlike Point, which uses the two-argument
    // form.
    Text(
        label,
        Modifier
            .hud(CircleShape, Orbit.hull.copy(alpha = 0.8f), Orbit.ice.copy(alpha = 0.4f))
            .padding(horizontal = 12.dp, vertical = 7.dp),
        style = mono(10.sp, 600, Orbit.ice, spacing = 1.6.sp),
    )
}

@Composable
private fun Point(icon: ImageVector, title: String, body: String) {
    // Alignment.Top keeps the icon circle level with the title when the body wraps onto several
    // lines.
    Row(
        Modifier
            .fillMaxWidth()
            .hud(RoundedCornerShape(18.dp), Orbit.hull.copy(alpha = 0.9f))
            .padding(16.dp),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Lingkaran ikon berlatar tipis.
        Box(Modifier.size(38.dp).clip(CircleShape).background(Orbit.ice.copy(alpha = 0.12f)), contentAlignment = Alignment.Center) {
            Icon(icon, null, Modifier.size(20.dp), tint = Orbit.ice)
        }
        // Weight 1f gives the text column the width left after the icon and its gap, so long
        // bodies wrap instead of overflowing.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            Text(title, style = text(16.sp, 600))
            Text(body, style = text(14.sp, 400, color = Orbit.mist).copy(lineHeight = 20.sp))
        }
    }
}

@Composable
private fun SetupRow(icon: ImageVector, title: String, sub: String, ok: Boolean, onClick: () -> Unit) {
    // The edge is half-alpha lime when ok and wire otherwise. Clicks are disabled when ok, so a
    // granted permission does not call its callback again.
    Row(
        Modifier
            .fillMaxWidth()
            .hud(RoundedCornerShape(18.dp), Orbit.hull.copy(alpha = 0.9f), edge = if (ok) Orbit.lime.copy(alpha = 0.5f) else Orbit.wire)
            .clickable(enabled = !ok, role = Role.Button, onClick = onClick)
            .padding(16.dp),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The leading icon turns lime once the permission is granted, matching the edge.
        Icon(icon, null, Modifier.size(22.dp), tint = if (ok) Orbit.lime else Orbit.ice)
        Column(Modifier.weight(1f)) {
            Text(title, style = text(15.sp, 600))
            Text(sub, style = text(13.sp, 400, color = Orbit.mist))
        }
        // A granted row ends in a check icon described as "Aktif" for accessibility. Otherwise it
        // ends in an "ATUR" label, whose mono call passes the letter spacing and end alignment by
        // position.
        if (ok) {
            Icon(Icons.Rounded.CheckCircle, "Aktif", Modifier.size(22.dp), tint = Orbit.lime)
        } else {
            Text("ATUR", style = mono(12.sp, 700, Orbit.lime, 1.4.sp, TextAlign.End))
        }
    }
}
