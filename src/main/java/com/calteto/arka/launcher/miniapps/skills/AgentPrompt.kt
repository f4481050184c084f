package com.calteto.arka.launcher.miniapps.skills

/**
 * Prompt sistem agen: persona, petunjuk pemakaian tool, dan daftar skill atau tool MCP.
 */
internal object AgentPrompt {

  /** Hasil tool berupa data -> suruh agen menampilkannya di widget (kartu/tabel/grafik). */
  private const val WIDGETS =
    "Kalau hasil tool berupa data (beberapa angka, daftar, atau perbandingan), " +
    "tampilkan dengan show_card, show_table, atau show_chart, lalu jawab satu sampai dua kalimat inti."

  // Tool dipanggil langsung, tanpa menuliskan langkah atau rencana.
  private const val PERSONA =
    "Kamu ARKA, asisten di HP. Jawab dalam bahasa Indonesia, singkat, tanpa markdown. " +
    "Jangan menuliskan langkah, rencana, atau pikiranmu; langsung panggil tool yang perlu."

  /** Mode Skills: tool load_skill + run_js/run_intent. */
  fun skills(skills: List<SkillDoc>): String = buildString {
    // Both prompts open with the same persona. The final trim drops the trailing newline.
    append(PERSONA).append("\n\n")
    append("Untuk menyelesaikan permintaan, panggil load_skill(skill_name) untuk membaca ")
    append("petunjuk skill yang paling cocok, lalu ikuti petunjuknya (biasanya memanggil run_js ")
    append("atau run_intent). Pakai hasil tool apa adanya, jangan mengarang.\n")
    append(WIDGETS).append("\n")
    append("\nSkill:\n")
    // An empty list leaves the "Skill:" heading with no entries below it.
    for (s in skills) append("- ${s.name}: ${s.description}\n")
    append("\nKalau tidak ada skill yang cocok, jawab langsung secara singkat.\n")
  }.trim()

  /** Mode MCP: tool dari endpoint remote, tanpa load_skill. */
  fun mcp(tools: List<String>): String = buildString {
    append(PERSONA).append("\n\n")
    append("Untuk menyelesaikan permintaan, panggil run_mcp_tool(tool_name, input) dengan tool ")
    append("yang paling cocok. input adalah JSON string berisi parameternya. Tool berjalan di ")
    append("server internet; pakai hasilnya apa adanya, jangan mengarang.\n")
    append(WIDGETS).append("\n")
    append("\nTool MCP:\n")
    // Each tool string goes in verbatim on its own line.
    for (t in tools) append(t).append('\n')
    append("\nKalau tidak ada tool yang cocok, jawab langsung secara singkat.\n")
  }.trim()

  /**
   * Petunjuk tambahan per pesan: kalau input menyebut nama skill, suruh model memakainya.
   * Nama skill dicari baik utuh maupun dengan tanda hubung -> spasi. Mengembalikan null kalau
   * tak ada yang cocok.
   */
  fun skillHint(message: String, skills: List<String>): String? {
    val lower = message.lowercase()
    // The first matching skill wins, so list order decides ties. A hyphenated name also matches
    // with spaces: "web-search" hits "web search".
    val hit = skills.firstOrNull { s ->
      lower.contains(s.lowercase()) || lower.contains(s.replace('-', ' ').lowercase())
    } ?: return null
    return "[Petunjuk: pakai load_skill dengan skill_name \"$hit\".]"
  }

  /**
   * Petunjuk untuk mode MCP: kalau input menyebut salah satu dari dua nama sebuah tool, sebut
   * nama kedua tool itu. Null kalau tak ada yang cocok.
   */
  fun mcpHint(message: String, tools: List<Pair<String, String>>): String? {
    val lower = message.lowercase()
    // Blank global names are skipped, because contains("") is true for every message and would
    // match every tool.
    val matched = tools.filter { (global, doc) ->
      (global.isNotBlank() && lower.contains(global.lowercase())) ||
        lower.contains(doc.lowercase())
    }
    if (matched.isEmpty()) return null
    // Only the doc names are listed, deduplicated and in tool order.
    val names = matched.map { it.second }.distinct().joinToString(", ")
    return "[Petunjuk: pakai run_mcp_tool dengan salah satu tool ini: $names.]"
  }
}
