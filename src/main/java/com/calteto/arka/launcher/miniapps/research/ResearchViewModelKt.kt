package com.calteto.arka.launcher.miniapps.research

// — Tunables.
private const val MIN_PAGE_CHARS = 200
/**
 * Character budget for the page excerpt; readOneExcerpt passes the same 4500 as a literal.
 */
private const val EXCERPT_CHARS = 4500
private const val MAX_SESSIONS = 20
/** How long to wait for an anti-bot verification page to be cleared before giving up. */
private const val CAPTCHA_WAIT_MS = 180_000L

private const val TAG = "Riset"

/** Answers that mark a page as not about the researched product. */
internal val OFF_TOPIC = setOf("bekas", "produk_lain", "varian_lain", "satuan_lain")
