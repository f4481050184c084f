package com.calteto.arka.launcher.miniapps.skills

/** Isi SKILL.md sebuah skill: nama, deskripsi, dan instruksi. */
data class SkillDoc(val name: String, val description: String, val instructions: String)
