/*
 * Plain JUnit tests, with no Android runtime, of the Commands helpers. parse turns Indonesian
 * sentences into Cmd lists, including alarm times read from 12-hour words into 24-hour values.
 * score ranks a query against an app label in tiers, and classify sorts clipboard text into a
 * ClipKind.
 */
package com.calteto.arka.launcher

import com.calteto.arka.launcher.Commands.ClipKind
import com.calteto.arka.launcher.Commands.Cmd
import com.calteto.arka.launcher.Commands.SettingItem
import org.junit.Assert.assertEquals
import org.junit.Test

class CommandsTest {
    @Test
    fun parseTurnsSentencesIntoActions() {
        // Surrounding and repeated spaces are dropped before the name is taken.
        assertEquals(listOf(Cmd.Call("ibu")), Commands.parse("  telepon   ibu "))
        assertEquals(listOf(Cmd.Message("budi")), Commands.parse("kirim pesan ke budi"))
        // A bare number counts minutes: 5 becomes 300 seconds. "2 jam" becomes 7200 seconds, and
        // the text after "untuk" becomes the label.
        assertEquals(listOf(Cmd.Timer(300, "")), Commands.parse("timer 5"))
        assertEquals(listOf(Cmd.Timer(7200, "masak nasi")), Commands.parse("timer 2 jam untuk masak nasi"))
        // An hour count over a day and a number too large for the timer both give no command at
        // all.
        assertEquals(emptyList<Cmd>(), Commands.parse("timer 25 jam"))
        assertEquals(emptyList<Cmd>(), Commands.parse("timer 99999999999"))
        // "buka wifi" gives the Wi-Fi setting first and also an app-open for "wifi".
        assertEquals(listOf(Cmd.Setting(SettingItem.WIFI), Cmd.OpenApp("wifi")), Commands.parse("buka wifi"))
        assertEquals(listOf(Cmd.Setting(SettingItem.BLUETOOTH)), Commands.parse("nyalakan bluetooth"))
        assertEquals(emptyList<Cmd>(), Commands.parse("   "))
    }

    @Test
    fun alarmsReadTheTimeOfDay() {
        fun alarm(s: String) = Commands.parse(s).filterIsInstance<Cmd.Alarm>().map { it.hour to it.minute }
        assertEquals(listOf(6 to 30), alarm("alarm 6.30"))
        // "12 pagi" and "12 malam" both mean 0:00 and "12 siang" stays 12. siang, sore and malam
        // add 12 to hours 1 through 11: 2 siang gives 14, 5:15 sore gives 17:15 and 7 malam gives
        // 19.
        assertEquals(listOf(0 to 0), alarm("alarm 12 pagi"))
        assertEquals(listOf(14 to 0), alarm("bangunkan aku jam 2 siang"))
        assertEquals(listOf(12 to 0), alarm("alarm 12 siang"))
        assertEquals(listOf(17 to 15), alarm("alarm 5:15 sore"))
        assertEquals(listOf(19 to 0), alarm("alarm 7 malam"))
        assertEquals(listOf(0 to 0), alarm("alarm 12 malam"))
        // Hour 25 and minute 75 are out of range, so no alarm is produced.
        assertEquals(emptyList<Pair<Int, Int>>(), alarm("alarm jam 25"))
        assertEquals(emptyList<Pair<Int, Int>>(), alarm("alarm 7.75"))
    }

    @Test
    fun scoreRanksExactPrefixWordContainsAndInOrder() {
        // The tiers are: exact label 100, label prefix 80, word prefix 60 ("map" starts "Maps"),
        // substring 40, letters in order 15 ("gmp"), and otherwise 0. The two-letter "gm" and a
        // blank query both score 0.
        assertEquals(
            listOf(100, 80, 60, 40, 15, 0, 0),
            listOf("maps" to "Maps", "goo" to "Google Maps", "map" to "Google Maps", "oogle" to "Google Maps",
                "gmp" to "Google Maps", "gm" to "Google Maps", " " to "Google Maps").map { (q, l) -> Commands.score(l, q) },
        )
    }

    @Test
    fun classifySortsClipboardText() {
        // Dashed local numbers and +62 numbers are PHONE, a www host with a path is URL, and a
        // street line followed by a city is ADDRESS. Plain sentences and the empty string fall to
        // TEXT.
        assertEquals(
            listOf(ClipKind.PHONE, ClipKind.PHONE, ClipKind.URL, ClipKind.EMAIL, ClipKind.TRACKING, ClipKind.ADDRESS, ClipKind.TEXT, ClipKind.TEXT),
            listOf("0812-3456-7890", "+62 812 3456 789", "www.contoh.id/a", "budi@mail.co.id", "JP1234567890",
                "Jl. Merdeka No. 5\nJakarta", "halo apa kabar", "").map(Commands::classify),
        )
    }
}
