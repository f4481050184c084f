/*
 * Pairs a follow-up question with its answer text.
 */
package com.calteto.arka.launcher.miniapps.research

data class FollowUp(val question: String, val answer: String)
