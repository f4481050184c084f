package com.calteto.arka

/**
 * Base for tool sets that record the last called function (as snake_case) and
 * its arguments, and attach them to the [ArkaToolEvent]s they emit.
 */
open class TracingToolSet {
    @Volatile protected var lastFn: String = ""
    @Volatile protected var lastArgs: Map<String, Any?> = emptyMap()

    protected fun trace(fn: String, vararg args: Pair<String, Any?>) {
        // Each capital becomes an underscore plus lowercase, so "setAlarm" becomes "set_alarm" and
        // "Open" becomes "_open".
        lastFn = fn.replace(Regex("([A-Z])")) { "_${it.value.lowercase()}" }
        lastArgs = mapOf(*args)
    }

    protected fun event(name: String, summary: String, ok: Boolean, result: Map<String, Any?>): ArkaToolEvent =
        ArkaToolEvent(name, summary, ok, lastFn, lastArgs, result)
}
