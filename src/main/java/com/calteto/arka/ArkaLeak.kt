package com.calteto.arka

/**
 * Detects and strips the leaky tool-call formats a local model sometimes emits as text instead
 * of a structured call. One catalog ([ToolSpec]) drives both stripping and parsing.
 */
object ArkaLeak {

    data class Call(val name: String, val args: Map<String, String>)

    private fun clean(raw: String): String =
        raw.replace("", "\"")
            .replace(Regex("""<\|?/?tool_call\|?>"""), " ")
            .replace(Regex("""\bcall:"""), "")
            .trim()

    fun withoutLeaks(text: String, specs: List<ToolSpec>): String =
        text.lines().filter { parse(it, specs).isEmpty() }.joinToString("\n").trim()

    fun isLeak(text: String, specs: List<ToolSpec>): Boolean = parse(text, specs).isNotEmpty()

    /**
     * If [text] is a tool-call leak, return the [Call]s it intended; else empty. No tool runs here.
     *
     * The [Call] is built by finding the first line that **begins** with a known tool, then
     * cutting from there to the end of the reply, so anything the model wrote above it is ignored.
     */
    fun parse(text: String, specs: List<ToolSpec>): List<Call> {
        val t = clean(text)
        if (t.isEmpty()) return emptyList()
        val byName = specs.associateBy { it.name }
        // Longest-first so tool names sharing a prefix resolve to the longer one.
        val names = specs.map { it.name }.sortedByDescending { it.length }

        val lines = t.lines()
        // A "start line" begins with a known tool name (not a longer identifier).
        fun startName(line: String): String? = names.firstOrNull { n ->
            line.startsWith(n) && (line.length == n.length || !(line[n.length].isLetterOrDigit() || line[n.length] == '_'))
        }
        val anchorIdx = lines.indexOfFirst { startName(it.trim().trimStart(*charArrayOf())) != null }
        if (anchorIdx < 0) return emptyList()
        val region = lines.drop(anchorIdx)
            .joinToString("\n") { it.trim().trim(*charArrayOf()) }   // strip indentation
            .trim()
            .trimStart(*charArrayOf())
        val anchor = startName(region) ?: return emptyList()

        // 1. Named key/value arguments; a lone value goes to the first param.
        if (Regex("""^${Regex.escape(anchor)}""").containsMatchIn(region)) {
            return Regex("")
                .findAll(region).mapNotNull { m ->
                    val spec = byName[m.groupValues[1]] ?: return@mapNotNull null
                    val body = m.groupValues[2]
                    val args = LinkedHashMap<String, String>()
                    Regex("").findAll(body).forEach { p ->
                        val k = p.groupValues[1]
                        if (k in spec.params) {
                            args[k] = listOf(p.groupValues[2], p.groupValues[3], p.groupValues[4])
                                .first { it.isNotEmpty() }.trim()
                        }
                    }
                    if (args.isEmpty() && spec.params.isNotEmpty()) {
                        Regex("").find(body)?.let { f ->
                            args[spec.params[0]] = f.groupValues[1].ifEmpty { f.groupValues[2] }
                        }
                    }
                    Call(spec.name, args)
                }.toList()
        }

        // 2. Printed JSON: name{...}.
        if (region.startsWith("$anchor{")) {
            return Regex("", RegexOption.DOT_MATCHES_ALL)
                .findAll(region).mapNotNull { m ->
                    val spec = byName[m.groupValues[1]] ?: return@mapNotNull null
                    val body = m.groupValues[2]
                    val args = LinkedHashMap<String, String>()
                    Regex("").findAll(body).forEach { p ->
                        val k = p.groupValues[1]
                        if (k in spec.params) args[k] = p.groupValues[2].ifEmpty { p.groupValues[3] }.trim()
                    }
                    Call(spec.name, args)
                }.toList()
        }

        // 3. Plain: one call per tool name found, with the text up to the next name as its body.
        val hits = Regex("""${names.joinToString("|", transform = Regex::escape)}""").findAll(region).toList()
        // mergeSplitExpressions reunites an expression the model split across several hits into one call.
        return mergeSplitExpressions(hits.mapIndexedNotNull { i, hit ->
            val spec = byName[hit.value] ?: return@mapIndexedNotNull null
            val end = if (i + 1 < hits.size) hits[i + 1].range.first else region.length
            val body = region.substring(hit.range.last + 1, end).trim()
            Call(spec.name, plainArgs(body, spec.params))
        })
    }

    /**
     * Merges adjacent single-argument calls of the same tool into one call when the previous
     * argument still ends with an operator or an open paren, joining the values with a space.
     */
    private fun mergeSplitExpressions(calls: List<Call>): List<Call> {
        val merged = mutableListOf<Call>()
        for (call in calls) {
            val prev = merged.lastOrNull()
            val prevValue = prev?.args?.values?.singleOrNull()
            if (prev != null && prev.name == call.name && prev.args.size == 1 && call.args.size == 1 &&
                prevValue != null && prevValue.trimEnd().lastOrNull() in setOf('+','-','*','/','%','(')) {
                val key = prev.args.keys.first()
                merged[merged.lastIndex] = Call(prev.name, mapOf(key to prevValue.trimEnd() + " " + call.args.values.first()))
            } else merged += call
        }
        return merged
    }

    /** Plain-text args: single-param takes the whole body; else split at each matched param name. */
    private fun plainArgs(body: String, params: List<String>): Map<String, String> {
        if (params.isEmpty()) return emptyMap()
        if (params.size == 1) return mapOf(params[0] to body.trim().trim(*charArrayOf()))
        val hits = Regex("""${params.joinToString("|", transform = Regex::escape)}""").findAll(body).toList()
        if (hits.isEmpty()) return mapOf(params[0] to body.trim())
        val out = LinkedHashMap<String, String>()
        for ((i, hit) in hits.withIndex()) {
            val end = if (i + 1 < hits.size) hits[i + 1].range.first else body.length
            out.putIfAbsent(hit.groupValues[1], body.substring(hit.range.last + 1, end).trim().trim(',', '"').trim())
        }
        return out
    }

    /** The named argument, or empty when it is missing. */
    private fun argOf(map: Map<String, String>, key: String): String = map[key].orEmpty()

    /** The full catalog: each [ToolSpec] binds an implementation to its parameter names/order. */
    fun registry(tools: ArkaTools, widgets: ArkaWidgetTools?): List<ToolSpec> = buildList {
        add(ToolSpec("calculate", listOf("expression")) { tools.calculate(argOf(it, "expression")) })
        add(ToolSpec("remember", listOf("fact")) { tools.remember(argOf(it, "fact")) })
        add(ToolSpec("recall", listOf("query")) { tools.recall(argOf(it, "query")) })
        add(ToolSpec("forget", listOf("fact")) { tools.forget(argOf(it, "fact")) })
        add(ToolSpec("add_task", listOf("task")) { tools.addTask(argOf(it, "task")) })
        add(ToolSpec("list_tasks", listOf("status")) { tools.listTasks(argOf(it, "status")) })
        add(ToolSpec("complete_task", listOf("task")) { tools.completeTask(argOf(it, "task")) })
        add(ToolSpec("delete_task", listOf("task")) { tools.deleteTask(argOf(it, "task")) })
        add(ToolSpec("flashlight", listOf("state")) { tools.flashlight(argOf(it, "state")) })
        add(ToolSpec("set_timer", listOf("seconds")) { tools.setTimer(argOf(it, "seconds")) })
        add(ToolSpec("set_alarm", listOf("hour", "minute", "label")) {
            tools.setAlarm(argOf(it, "hour"), argOf(it, "minute"), argOf(it, "label"))
        })
        add(ToolSpec("open_app", listOf("name")) { tools.openApp(argOf(it, "name")) })
        widgets?.let { w ->
            add(ToolSpec("show_card", listOf("title", "items")) { w.showCard(argOf(it, "title"), argOf(it, "items")) })
            add(ToolSpec("show_table", listOf("title", "headers", "rows")) { w.showTable(argOf(it, "title"), argOf(it, "headers"), argOf(it, "rows")) })
            add(ToolSpec("show_chart", listOf("title", "kind", "data", "unit")) { w.showChart(argOf(it, "title"), argOf(it, "kind"), argOf(it, "data"), argOf(it, "unit")) })
            add(ToolSpec("show_checklist", listOf("title", "items")) { w.showChecklist(argOf(it, "title"), argOf(it, "items")) })
            add(ToolSpec("show_choices", listOf("title", "options")) { w.showChoices(argOf(it, "title"), argOf(it, "options")) })
            // Generic: the widget kind is chosen by name.
            add(ToolSpec("show_widget", listOf("kind", "title", "data")) { ArkaWidgetTool(w).showWidget(argOf(it, "kind"), argOf(it, "title"), argOf(it, "data")) })
        }
    }
}
