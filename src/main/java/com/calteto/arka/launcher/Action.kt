package com.calteto.arka.launcher

/** A single executable launcher result. The run block performs the side-effect. */
data class Action(
    val title: String,
    val subtitle: String,
    val kind: Kind,
    val run: () -> Unit,
) {
    /**
     * Kind only labels the result. The side-effect lives in run.
     */
    enum class Kind { CALL, MESSAGE, TIMER, ALARM, SETTING, APP, ARKA, WEB, ROUTE }
}
