/*
 * Pairs one question with its answer; MoneyState keeps these in its qa list.
 */
package com.calteto.arka.launcher.miniapps.money

data class MoneyQA(val question: String, val answer: String)
