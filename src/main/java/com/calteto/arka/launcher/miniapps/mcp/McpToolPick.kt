package com.calteto.arka.launcher.miniapps.mcp

/** Penyortiran tool: hanya fungsi paling berguna yang diaktifkan otomatis. */
object McpToolPick {
    const val MAX_ACTIVE = 8

    private val READ = listOf("search", "fetch", "get", "list", "read", "query", "find",
        "lookup", "view", "ask")
    private val WRITE = listOf("create", "update", "delete", "remove", "move", "upload",
        "restore", "duplicate", "convert", "complete", "set", "add", "edit", "write", "send", "post")

    /** Skor: baca dulu (nama lebih pendek = lebih dasar), lalu tool lain; tulis/hapus tidak dipilih. */
    fun essentials(tools: List<McpTool>, max: Int = 6): Set<String> = tools
        .map { t ->
            val n = t.name.lowercase()
            // The position in READ is the rank, so "search" outranks "list". Matching is by
            // substring.
            val read = READ.indexOfFirst { n.contains(it) }
            // The write check wins over a read match, so "get_or_update" is dropped.
            val isWrite = WRITE.any { n.contains(it) }
            val rank = when {
                isWrite -> 100          // tulis/hapus/ubah → tersaring keluar
                read >= 0 -> read       // baca/cari → awal
                else -> 50              // tool lain
            }
            // Each rank step is worth 10, and required parameters push a tool later. For example,
            // a "search" tool with 2 required parameters scores 0*10+2 = 2, and a "list" tool with
            // none scores 30. Write tools score at least 1000 and are filtered out.
            Pair(t.name, rank * 10 + t.params.count { it.required })
        }
        .filter { it.second < 1000 }
        .sortedWith(compareBy({ it.second }, { it.first.length }))
        .take(max).map { it.first }.toSet()

    /** Nyalakan fitur ini hanya untuk server dengan terlalu banyak tool. */
    fun defaults(tools: List<McpTool>): List<McpTool> {
        // Eight or fewer tools are kept exactly as given.
        if (tools.size <= MAX_ACTIVE) return tools
        // Returns at most 6 names, or fewer when most tools are write tools.
        val keep = essentials(tools)
        // Matching is by name, so tools sharing a kept name are all enabled.
        return tools.map { it.copy(enabled = it.name in keep) }
    }
}
