package com.calteto.arka.launcher.miniapps.money

import java.time.LocalDate

/**
 * createdAt defaults to 0, matching what load reads for records stored without it.
 */
data class Txn(
    val id: String,
    val date: LocalDate,
    val amount: Long,
    val flow: Flow,
    val category: String,
    val note: String,
    val createdAt: Long = 0,
)
