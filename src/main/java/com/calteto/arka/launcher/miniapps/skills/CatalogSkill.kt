package com.calteto.arka.launcher.miniapps.skills

/** Satu skill katalog. */
data class CatalogSkill(
  val name: String,
  val description: String,
  val base: String,
  val group: String,
  val usesJs: Boolean,
  val examples: List<String>,
)
