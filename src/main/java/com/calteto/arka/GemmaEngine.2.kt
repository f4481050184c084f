package com.calteto.arka

private const val TAG = "ArkaGemma"

/**
 * Owner tags; keep the two values distinct so owners can be told apart.
 */
const val OWNER_ARKA = "arka"
const val OWNER_MINI_APP = "mini-app"
