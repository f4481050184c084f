package com.calteto.arka.launcher.miniapps.money

import java.time.LocalDate

/**
 * One drafted transaction, awaiting the user's approval.
 */
data class Draft(
    val amount: Long,
    val flow: Flow,
    val category: String,
    val note: String,
    val date: LocalDate,
    val sure: Boolean = true,
)
