package com.calteto.arka.launcher.miniapps.money

import com.calteto.arka.launcher.miniapps.ModelPhase

/**
 * All fields are val, so changes make a new copy. The defaults are the starting state: model
 * loading and every list and map empty.
 */
data class MoneyState(
    val phase: ModelPhase = ModelPhase.LOADING,
    val modelLabel: String = "",
    val txns: List<Txn> = emptyList(),
    val budgets: Map<String, Long> = emptyMap(),
    val input: String = "",
    // Drafted transactions awaiting the user's triage.
    val drafts: List<Draft> = emptyList(),
    // A parsed receipt awaiting the user's confirmation, or null.
    val receipt: Receipt? = null,
    val qa: List<MoneyQA> = emptyList(),
    // What is in flight, or "" for idle.
    val busy: String = "",
    // A model notice, or "" when there is none.
    val notice: String = "",
    // An inline error, or "" when there is none.
    val error: String = "",
)
