package com.calteto.arka.launcher.miniapps.agenda

/** The recurrences offered, each with its RRULE (none for a one-off). */
enum class Repeat(val label: String, val rrule: String?) {
    NONE("Sekali", null),
    /**
     * Bare FREQ rules have no COUNT or UNTIL, so they repeat indefinitely.
     */
    DAILY("Setiap hari", "FREQ=DAILY"),
    WEEKLY("Setiap minggu", "FREQ=WEEKLY"),
    MONTHLY("Setiap bulan", "FREQ=MONTHLY"),
    YEARLY("Setiap tahun", "FREQ=YEARLY"),
}
