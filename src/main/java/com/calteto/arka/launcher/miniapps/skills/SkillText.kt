package com.calteto.arka.launcher.miniapps.skills

/** Logika murni skill — parse/serialisasi SKILL.md, validasi nama, aturan "perlu JS?". Tanpa I/O. */
object SkillText {

    private val NAME = Regex("")

    fun isValidName(name: String): Boolean = name.length in 2..64 && name.matches(NAME)

    /** Turunkan nama skill (slug) dari judul bebas. */
    fun toName(title: String): String = title.lowercase()
        .replace(Regex(""), "-")
        .trim(*charArrayOf())
        .take(64)
        .trim(*charArrayOf())

    /** Parse SKILL.md jadi model. Toleran whitespace, ketat soal struktur frontmatter. */
    fun parse(text: String): SkillDoc {
        val content = text.replace("\r\n", "\n").trimStart(*charArrayOf()).trim()
        require(content.startsWith("---")) { "SKILL.md harus diawali blok --- name/description ---." }
        val end = content.indexOf("\n---", 3).takeIf { it > 0 }
            ?: throw IllegalArgumentException("Blok --- di SKILL.md tidak ditutup.")

        val meta = content.substring(3, end).lines()
            .mapNotNull { line ->
                val i = line.indexOf(':').takeIf { it > 0 } ?: return@mapNotNull null
                line.substring(0, i).trim().lowercase() to line.substring(i + 1).trim().trim(*charArrayOf())
            }.toMap()

        val name = meta["name"].orEmpty()
        val description = meta["description"].orEmpty()
        require(isValidName(name)) { "Nama skill \"$name\" tidak valid (huruf kecil, angka, tanda -)." }
        require(description.isNotBlank()) { "Skill \"$name\" tidak punya description." }
        val instructions = content.substring(end + 4).trim()
        require(instructions.isNotBlank()) { "Skill \"$name\" tidak punya instruksi." }
        return SkillDoc(name, description, instructions)
    }

    /** Serialisasi kembali ke format SKILL.md. */
    fun format(doc: SkillDoc): String = buildString {
        append("---\n")
        append("name: ").append(doc.name).append('\n')
        append("description: ").append(doc.description.replace("\n", " ")).append('\n')
        append("---\n\n")
        append(doc.instructions.trim()).append('\n')
    }

    /** Apakah instruksi memakai run_js — penentu harus disalin script index.html-nya. */
    fun usesJs(doc: SkillDoc): Boolean = "run_js" in doc.instructions

    /** Ekstrak contoh pemakaian dari blok "## Examples" instruksi. */
    fun examples(doc: SkillDoc): List<String> {
        val start = doc.instructions.indexOf("## Examples", ignoreCase = true).takeIf { it >= 0 } ?: return emptyList()
        return doc.instructions.substring(start).lines()
            .drop(1)
            .takeWhile { !it.startsWith("#") }
            .mapNotNull { Regex("").find(it)?.groupValues?.get(1) }
            .map { it.trimEnd(*charArrayOf()).removeSuffix("...").trim() }
            .filter { it.isNotEmpty() }
    }

    /** Turunkan alamat folder skill dari URL input user — menerima folder skill atau alamat langsung SKILL.md. */
    fun baseUrl(url: String): String = url.trim()
        .removeSuffix("/SKILL.md")
        .trimEnd(*charArrayOf())
}
