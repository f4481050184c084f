package com.calteto.arka.launcher.miniapps.agenda

/** What kind of thing the user is adding; [label] is shown to the user. */
enum class EntryKind(val label: String) {
    /**
     * Labels are shown to users as-is; constant names never appear on screen.
     */
    EVENT("Acara"),
    REMINDER("Pengingat"),
    TASK("Tugas"),
}
