/*
 * Feeds StatusBarNotifications built by sbn to a NotifListener service and reads the shared
 * NotifStore.items. It checks which notifications are kept and in what order, how a repost or a
 * removal changes the list, the digest prompt built from the list, and that isEnabled follows
 * notification-listener access.
 */
package com.calteto.arka.launcher

import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.os.Process
import android.service.notification.StatusBarNotification
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NotifStoreTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()

    /**
     * Package and id identify a notification for replacement and removal; the last constructor
     * argument is the post time used for ordering.
     */
    private fun sbn(pkg: String, id: Int, title: String, text: String, time: Long, ongoing: Boolean = false) =
        StatusBarNotification(
            pkg, pkg, id, null, 0, 0,
            Notification.Builder(ctx, "c").setContentTitle(title).setContentText(text).setOngoing(ongoing).build(),
            Process.myUserHandle(), null, time,
        )

    @Test
    fun listenerKeepsOtherAppsNotificationsNewestFirst() {
        val listener = Robolectric.buildService(NotifListener::class.java).create().get()
        listener.onListenerDisconnected()
        val budi = sbn("com.whatsapp", 1, "Budi", "Jadi rapat jam 3?", 2_000)
        listener.onNotificationPosted(budi)
        listener.onNotificationPosted(sbn("com.bank", 2, "Transfer masuk", "Rp50.000", 3_000))
        listener.onNotificationPosted(sbn("com.music", 3, "Lagu", "Sedang diputar", 4_000, ongoing = true))
        listener.onNotificationPosted(sbn(ctx.packageName, 4, "ARKA", "milik sendiri", 5_000))
        listener.onNotificationPosted(sbn("com.kosong", 5, "", "", 6_000))
        // Kept newest first: the ongoing music, ARKA's own notification and the one with a blank
        // title and text are all dropped.
        assertEquals(listOf("Transfer masuk", "Budi"), NotifStore.items.value.map { it.title })

        // Same package and id replaces the earlier entry, and its newer time moves it to the
        // front.
        listener.onNotificationPosted(sbn("com.whatsapp", 1, "Budi", "Jadi, jam 4", 7_000))
        assertEquals(listOf("Jadi, jam 4", "Rp50.000"), NotifStore.items.value.map { it.text })
        // Removing with the original notification drops the replacement too, since it has the same
        // package and id.
        listener.onNotificationRemoved(budi)
        assertEquals(listOf("Transfer masuk"), NotifStore.items.value.map { it.title })

        val prompt = NotifStore.digestPrompt(NotifStore.items.value)
        // Each notification becomes a line "- package · title: text" after the heading.
        assertTrue(prompt, prompt.startsWith("Ringkas notifikasi") && prompt.endsWith("\n- com.bank · Transfer masuk: Rp50.000"))
    }

    @Test
    fun enabledFollowsNotificationAccess() {
        // isEnabled stays false until access is granted for the NotifListener component.
        assertFalse(NotifStore.isEnabled(ctx))
        shadowOf(ctx.getSystemService(NotificationManager::class.java))
            .setNotificationListenerAccessGranted(ComponentName(ctx, NotifListener::class.java), true)
        assertTrue(NotifStore.isEnabled(ctx))
    }
}
