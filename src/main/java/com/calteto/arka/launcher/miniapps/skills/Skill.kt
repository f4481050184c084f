package com.calteto.arka.launcher.miniapps.skills

import java.io.File

/** Skill yang sudah ter-load dan siap dipakai. */
data class Skill(
    val doc: SkillDoc,
    val dir: File,
    val source: SkillSource,
    val enabled: Boolean,
) {
    val name: String get() = doc.name
    val hasScripts: Boolean get() = File(dir, "scripts").isDirectory

    /** Apakah skill butuh internet (script memuat sumber eksternal atau memakai fetch). */
    val needsInternet: Boolean by lazy {
        // If there is no scripts directory, this yields false. The result is computed once per
        // instance, so later script changes go unseen.
        File(dir, "scripts").walkTopDown()
            .filter { it.isFile }
            .any { f ->
                val t = f.readText()
                t.contains("src=\"http") || t.contains("fetch(")
            }
    }
}
