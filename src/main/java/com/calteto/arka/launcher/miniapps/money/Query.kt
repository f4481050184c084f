package com.calteto.arka.launcher.miniapps.money

/** Bentuk pertanyaan yang didukung. */
data class Query(val kind: Kind, val flow: Flow, val category: String?, val period: Period) {
    /**
     * Each kind is paired with a flow, an optional category and a period.
     */
    enum class Kind { TOTAL, BY_CATEGORY, BIGGEST, COMPARE, LIST }
}
