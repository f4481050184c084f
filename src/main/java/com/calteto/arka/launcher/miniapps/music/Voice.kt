package com.calteto.arka.launcher.miniapps.music

/**
 * Vocal choice with its display label and a caption tag; AUTO carries no tag.
 */
enum class Voice(val id: String, val label: String, val tag: String) {
    AUTO("auto", "Bebas", ""),
    FEMALE("female", "Cewek", "female lead vocals"),
    MALE("male", "Cowok", "male lead vocals"),
    DUET("duet", "Duet", "male and female duet vocals"),
    ;

    companion object {
        /**
         * Null or unknown ids fall back to AUTO rather than failing.
         */
        fun byId(id: String?) = entries.firstOrNull { it.id == id } ?: AUTO
    }
}
