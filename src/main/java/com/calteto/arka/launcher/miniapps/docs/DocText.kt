/*
 * Turns document bytes into sectioned plain text without external parsers. kindOf picks a format
 * key from the file extension, or else from the MIME type, and read dispatches on that key. Office
 * and EPUB files first pass through unzip, which keeps only XML-like entries as UTF-8 strings;
 * regexes then pull out paragraphs, slides, cells or chapters. Every parser returns a DocContent
 * made of titled DocSection blocks, with xlsx and csv also carrying DocTable rows. Unreadable or
 * textless input raises DocException with a user-facing message.
 */
package com.calteto.arka.launcher.miniapps.docs

import java.util.Locale
import java.util.zip.ZipInputStream

/** Ekstraksi teks lokal (offline, tanpa dependensi). ZIP dibaca lewat
 * java.util.zip, XML lewat regex konservatif — tidak perlu XML pull-parser. */
object DocText {
    /**
     * Enforced by sheetRows (after this many non-empty rows) and csv (after this many non-blank
     * records); extra rows are dropped silently.
     */
    const val MAX_ROWS_PER_SHEET = 2_000


    /**
     * The extension is lowercased and checked before any MIME rule, so "Report.HTM" with mime
     * "text/plain" gives "html". A name with no dot yields an empty extension and falls through to
     * MIME. The text/csv and text/html checks must precede the generic "text/" prefix, or those
     * files would become "txt".
     */
    fun kindOf(name: String, mime: String?): String {
        val ext = name.substringAfterLast('.', "").lowercase()
        return when {
            ext in setOf("docx", "pptx", "xlsx", "pdf", "epub", "csv", "md", "html", "htm") ->
                if (ext == "htm") "html" else ext
            ext in setOf("txt", "text", "log", "json", "xml", "srt") -> "txt"
            ext in setOf("doc", "xls", "ppt") -> "old"
            mime == "application/pdf" -> "pdf"
            mime?.contains("wordprocessingml") == true -> "docx"
            mime?.contains("presentationml") == true -> "pptx"
            mime?.contains("spreadsheetml") == true -> "xlsx"
            mime == "text/csv" || mime == "text/comma-separated-values" -> "csv"
            mime == "text/html" -> "html"
            mime == "application/epub+zip" -> "epub"
            mime?.startsWith("text/") == true -> "txt"
            else -> "unknown"
        }
    }

    /**
     * Text kinds are always decoded as UTF-8, whatever their real encoding; "old" and unrecognised
     * kinds throw instead of parsing.
     */
    @Throws(DocException::class)
    fun read(name: String, kind: String, bytes: ByteArray): DocContent = when (kind) {
        "txt", "md" -> plain(name, kind, bytes.toString(Charsets.UTF_8))
        "csv" -> csv(name, bytes.toString(Charsets.UTF_8))
        "html" -> plain(name, kind, htmlText(bytes.toString(Charsets.UTF_8)))
        "docx" -> docx(name, unzip(bytes))
        "pptx" -> pptx(name, unzip(bytes))
        "xlsx" -> xlsx(name, unzip(bytes))
        "epub" -> epub(name, unzip(bytes))
        "old" -> throw DocException("Format lama (.doc/.xls/.ppt) belum didukung. Simpan ulang sebagai .docx/.xlsx/.pptx.")
        else -> throw DocException("Jenis file ini belum didukung.")
    }

    /** Hanya entry XML & (X)HTML yang dibaca. */
    private fun unzip(bytes: ByteArray): Map<String, String> {
        // Keys are full entry paths inside the archive; a repeated entry name overwrites the
        // earlier one.
        val out = HashMap<String, String>()
        try {
            ZipInputStream(bytes.inputStream()).use { zin ->
                while (true) {
                    val e = zin.nextEntry ?: break
                    val name = e.name
                    if (!e.isDirectory && (name.endsWith(".xml") || name.endsWith(".rels") ||
                                name.endsWith(".xhtml") || name.endsWith(".html") ||
                                name.endsWith(".htm") || name.endsWith(".opf"))
                    ) {
                        // Reads only the current entry's bytes; entries with other extensions
                        // (images, fonts) are skipped unread.
                        out[name] = zin.readBytes().toString(Charsets.UTF_8)
                    }
                }
            }
        } catch (_: Exception) {
            // Any read failure, including input that is not a ZIP at all, becomes the same message
            // as an archive with no matching entries.
            throw DocException("File rusak atau bukan dokumen Office/EPUB.")
        }
        if (out.isEmpty()) throw DocException("File rusak atau bukan dokumen Office/EPUB.")
        return out
    }

    // ---------- XML helper ----------

    private val ENTITY = Regex("&(#x[0-9a-fA-F]+|#\\d+|amp|lt|gt|quot|apos|nbsp);")
    /**
     * Handles five named entities, nbsp and numeric references: "&#x41;" and "&#65;" both give
     * "A". Other names such as "&copy;" fail the regex and stay as written, as do numbers that
     * overflow Int or are not valid code points. It runs a single pass, so "&amp;lt;" becomes
     * "&lt;", not "<".
     */
    fun unescape(s: String): String = ENTITY.replace(s) { m ->
        when (val g = m.groupValues[1]) {
            "amp" -> "&"
            "lt" -> "<"
            "gt" -> ">"
            "quot" -> "\""
            "apos" -> "'"
            "nbsp" -> " "
            else -> {
                val code = if (g.startsWith("#x")) g.substring(2).toIntOrNull(16)
                else g.substring(1).toIntOrNull()
                if (code != null && Character.isValidCodePoint(code)) String(Character.toChars(code)) else m.value
            }
        }
    }

    /** Teks dari semua `<tag ...>isi</tag>` (tag polos, atribut diabaikan). */
    private fun texts(xml: String, tag: String): String {
        // Captures only content with no nested tags, and attributes must follow whitespace, so tag
        // "a:t" matches "<a:t>" but not "<a:tab>". The tag name is inserted into the pattern
        // unescaped.
        val re = Regex("<$tag(?:\\s[^>]*)?>([^<]*)</$tag>")
        return re.findAll(xml).joinToString("") { unescape(it.groupValues[1]) }
    }

    /**
     * Finds only double-quoted values and returns the first match. Because ':' counts as a word
     * boundary, a search for "Id" would also match "r:Id".
     */
    private fun attr(tag: String, name: String): String? =
        Regex("\\b$name=\"([^\"]*)\"").find(tag)?.groupValues?.get(1)

    // ---------- DOCX ----------

    private fun docx(name: String, files: Map<String, String>): DocContent {
        val documentXml = files["word/document.xml"]
            ?: throw DocException("Isi dokumen Word tidak ditemukan.")
        // If "<w:body" is absent, the whole document is used as the body.
        val body = documentXml.substringAfter("<w:body", documentXml)
        // Peta styleId → nama (untuk deteksi heading dari styles.xml).
        val styles = Regex(
            "<w:style\\s[^>]*w:styleId=\"([^\"]+)\"[^>]*>.*?<w:name w:val=\"([^\"]+)\"",
            RegexOption.DOT_MATCHES_ALL
        ).findAll(files["word/styles.xml"] ?: "")
            .associate { it.groupValues[1] to it.groupValues[2] }

        // Content before the first heading is filed under "Awal". flush emits the buffer only when
        // it is non-blank, then clears it.
        val sections = mutableListOf<DocSection>()
        var title = "Awal"
        val buf = StringBuilder()
        fun flush() {
            if (buf.isNotBlank()) sections += DocSection(title, buf.toString().trim())
            buf.clear()
        }

        // Tables are tried first, so paragraphs inside a table are consumed with it rather than
        // read twice. "<w:p[ >]" keeps "<w:pPr>" from counting as a paragraph. Lazy matching means
        // a nested table ends at its first "</w:tbl>".
        val blockRe = Regex("<w:tbl>.*?</w:tbl>|<w:p[ >].*?</w:p>|<w:p/>", RegexOption.DOT_MATCHES_ALL)
        for (block in blockRe.findAll(body)) {
            val xml = block.value
            if (xml.startsWith("<w:tbl>")) {
                for (tr in Regex("<w:tr[ >].*?</w:tr>", RegexOption.DOT_MATCHES_ALL).findAll(xml)) {
                    // Multi-paragraph cells are flattened to one line. Cells "A", "", "B" render
                    // as "A |  | B", and a row whose cells are all empty is dropped.
                    val cells = Regex("<w:tc>.*?</w:tc>", RegexOption.DOT_MATCHES_ALL)
                        .findAll(tr.value).map { paragraphText(it.value).replace('\n', ' ').trim() }.toList()
                    if (cells.any { it.isNotEmpty() }) buf.append(cells.joinToString(" | ")).append('\n')
                }
                // A blank line after each table keeps it apart from the following text.
                buf.append('\n')
                continue
            }
            val text = paragraphText(xml).trim()
            if (text.isEmpty()) continue
            // A heading closes the previous section and becomes the new title, and it also stays
            // in the buffer as a "# " line.
            if (isHeading(xml, text, styles)) {
                flush()
                title = text
                buf.append("# ").append(text).append('\n')
            } else {
                // Numbering properties mark a list item, rendered as "- " whatever the numbering
                // style.
                if (xml.contains("<w:numPr")) buf.append("- ")
                buf.append(text).append('\n')
            }
        }
        // Emits the text after the last heading.
        flush()
        if (sections.isEmpty()) throw DocException("Dokumen Word ini tidak berisi teks.")
        return DocContent(name, "docx", sections)
    }

    private fun isHeading(p: String, text: String, styles: Map<String, String>): Boolean {
        if (text.length > 120) return false
        // The pStyle id is mapped to its display name through styles, falling back to the raw id
        // when styles.xml has no entry.
        val style = styles[Regex("<w:pStyle w:val=\"([^\"]+)\"").find(p)?.groupValues?.get(1) ?: ""]
            ?: Regex("<w:pStyle w:val=\"([^\"]+)\"").find(p)?.groupValues?.get(1)
            ?: ""
        // Matches names such as "heading 1", "Heading2", "Title" or "judul", case-insensitively;
        // "Heading 3" fails because only levels 1–2 are allowed.
        if (Regex("(?i)^(heading|judul|title)\\s*[1-2]?$").matches(style.trim())) return true
        // Heuristik brutal tapi berguna: paragraf pendek, tebal, ukuran besar.
        val size = Regex("<w:sz w:val=\"(\\d+)\"").findAll(p).mapNotNull { it.groupValues[1].toIntOrNull() }.maxOrNull() ?: 0
        // Text of 91–120 characters can only become a heading through its style, since this
        // fallback caps length at 90.
        return size >= 28 && p.contains("<w:b/>") && !text.trimEnd().endsWith('.') && text.length <= 90
    }

    /** Teks satu blok: `<w:t>` + `<w:tab/>`→TAB + `<w:br/>`→baris baru. */
    private fun paragraphText(p: String): String =
        Regex("<w:t(?:\\s[^>]*)?>([^<]*)</w:t>|<w:tab/>|<w:br/>|</w:p>").findAll(p).joinToString("") { m ->
            when {
                // The closing "</w:p>" also yields a newline, so each paragraph inside a table
                // cell ends with one before the caller flattens it.
                m.value == "<w:tab/>" -> "\t"
                m.value == "<w:br/>" || m.value == "</w:p>" -> "\n"
                else -> unescape(m.groupValues[1])
            }
        }

    // ---------- PPTX ----------

    private fun pptx(name: String, files: Map<String, String>): DocContent {
        // Slides are sorted by their file number, so slide10 follows slide9 rather than slide1.
        val slides = files.keys
            .filter { it.matches(Regex("^ppt/slides/slide\\d+\\.xml$")) }
            .sortedBy { it.numberOf() }
        if (slides.isEmpty()) throw DocException("Slide tidak ditemukan.")
        // Titles use list position, not the file number. Textless slides are dropped but still use
        // up their number, so gaps can appear.
        val sections = slides.mapIndexedNotNull { i, slide ->
            val num = i + 1
            val drawing = drawingText(files[slide] ?: "")
            // Maps "ppt/slides/slide3.xml" to "ppt/slides/_rels/slide3.xml.rels".
            val rels = files[slide.replace("ppt/slides/", "ppt/slides/_rels/") + ".rels"] ?: ""
            // Only the first notes target is used. Lines that contain only digits are removed from
            // the notes.
            val notes = Regex("Target=\"\\.\\./notesSlides/(notesSlide\\d+\\.xml)\"")
                .find(rels)?.groupValues?.get(1)
                ?.let { files["ppt/notesSlides/$it"]?.let { n ->
                    drawingText(n).lines()
                        .filter { l -> !l.trim().matches(Regex("\\d+")) } // buang nomor slide otomatis
                        .joinToString("\n").trim()
                } }.orEmpty()
            val body = buildString {
                append(drawing)
                if (notes.isNotEmpty()) append("\nCatatan pembicara: ").append(notes)
            }.trim()
            // A slide becomes a section only when its text or its notes are non-empty.
            if (body.isEmpty()) null else DocSection("Slide $num", body)
        }
        if (sections.isEmpty()) throw DocException("Presentasi ini tidak berisi teks.")
        return DocContent(name, "pptx", sections)
    }

    /**
     * Each drawing paragraph becomes one line, and empty paragraphs are skipped.
     */
    private fun drawingText(xml: String): String =
        Regex("<a:p>.*?</a:p>|<a:p/>", RegexOption.DOT_MATCHES_ALL).findAll(xml)
            .map { texts(it.value, "a:t").trim() }
            .filter { it.isNotEmpty() }
            .joinToString("\n")

    // ---------- XLSX ----------

    private fun xlsx(name: String, files: Map<String, String>): DocContent {
        // Cells refer to shared strings by index, so list order must follow file order. Rich-text
        // items with several "<t>" runs are concatenated.
        val shared = files["xl/sharedStrings.xml"]?.let { xml ->
            Regex("<si>(.*?)</si>", RegexOption.DOT_MATCHES_ALL)
                .findAll(xml).map { texts(it.groupValues[1], "t") }.toList()
        } ?: emptyList()
        val workbook = files["xl/workbook.xml"]
            ?: throw DocException("Isi file Excel tidak ditemukan.")
        // Relationship Id → Target, used to resolve each sheet's r:id.
        val rels = (files["xl/_rels/workbook.xml.rels"] ?: "").let { r ->
            Regex("<Relationship\\s[^>]*>").findAll(r).associate {
                (attr(it.value, "Id") ?: "") to (attr(it.value, "Target") ?: "")
            }
        }
        val sheets = Regex("<sheet\\s[^>]*/?>").findAll(workbook).mapNotNull { s ->
            val sName = unescape(attr(s.value, "name") ?: "Sheet")
            val rid = attr(s.value, "r:id") ?: return@mapNotNull null
            // An absolute "/xl/worksheets/sheet1.xml" and a relative "worksheets/sheet1.xml" both
            // reduce to "worksheets/sheet1.xml". Sheets with no relationship, no file or no rows
            // are skipped.
            val target = rels[rid]?.removePrefix("/xl/")?.removePrefix("/") ?: return@mapNotNull null
            val sheetXml = files["xl/$target"] ?: files[target] ?: return@mapNotNull null
            val rows = sheetRows(sheetXml, shared)
            if (rows.isEmpty()) null else DocTable(sName, rows)
        }.toList()
        if (sheets.isEmpty()) throw DocException("File Excel ini kosong.")
        // Sections are built from the same DocTable objects that are returned as tables.
        val sections = sheets.map { tableSection(it) }
        return DocContent(name, "xlsx", sections, sheets)
    }

    private fun sheetRows(xml: String, shared: List<String>): List<List<String>> {
        val rows = mutableListOf<List<String>>()
        for (row in Regex("<row[ >].*?</row>", RegexOption.DOT_MATCHES_ALL).findAll(xml)) {
            // The cap counts kept rows only, because empty rows are never added.
            if (rows.size >= MAX_ROWS_PER_SHEET) break
            val cells = sortedMapOf<Int, String>()
            for (c in Regex("<c\\s([^>]*?)(?:/>|>(.*?)</c>)", RegexOption.DOT_MATCHES_ALL).findAll(row.value)) {
                val ref = attr(c.groupValues[1], "r")
                // Without an r reference, the cell goes to the next slot after those already
                // stored.
                val col = if (ref != null) colIndex(ref) else cells.size
                val type = attr(c.groupValues[1], "t")
                val body = c.groupValues[2]
                val v = Regex("<v>([^<]*)</v>").find(body)?.groupValues?.get(1)?.let { unescape(it) }
                val text = when {
                    type == "inlineStr" -> texts(body, "t")
                    // A shared-string index that is out of range yields null, and the cell is left
                    // empty.
                    type == "s" -> v?.toIntOrNull()?.let { shared.getOrNull(it) }
                    type == "b" -> if (v == "1") "TRUE" else "FALSE"
                    else -> v?.cleanNumber()
                }
                if (!text.isNullOrEmpty()) cells[col] = text.trim()
            }
            if (cells.isNotEmpty()) {
                // Gaps are filled with "": values in B and D give keys 1 and 3 and the row ["", b,
                // "", d]. Column A starts each row, but empty rows are removed, so sheet row
                // numbers are not kept.
                val width = cells.lastKey() + 1
                rows += List(width) { cells[it].orEmpty() }
            }
        }
        return rows
    }

    /**
     * Bijective base 26 over the leading letters: "AB12" gives 1*26+2 = 28, then returns 27.
     * Reading stops at the first digit.
     */
    private fun colIndex(ref: String): Int {
        var n = 0
        for (ch in ref) {
            if (!ch.isLetter()) break
            n = n * 26 + (ch.uppercaseChar() - 'A' + 1)
        }
        return n - 1
    }

    private fun String.cleanNumber(): String {
        val d = toDoubleOrNull() ?: return this
        // "3.0" becomes "3". Other numbers get six decimals with trailing zeros trimmed: "0.1"
        // stays "0.1", "1.23456789" becomes "1.234568". Locale.ROOT keeps '.' as the decimal
        // separator. Non-numeric text is returned unchanged.
        return if (d == kotlin.math.round(d) && kotlin.math.abs(d) < 1e15) d.toLong().toString()
        else String.format(Locale.ROOT, "%.6f", d).trimEnd('0').trimEnd('.')
    }

    /**
     * CSV tables get the "Sheet " prefix too.
     */
    fun tableSection(t: DocTable) =
        DocSection("Sheet ${t.name}", t.rows.joinToString("\n") { it.joinToString(" | ") })

    /**
     * Digits just before ".xml", or 0 if there are none.
     */
    private fun String.numberOf() = Regex("(\\d+)\\.xml$").find(this)?.groupValues?.get(1)?.toIntOrNull() ?: 0

    // ---------- CSV ----------

    private fun csv(name: String, text: String): DocContent {
        val lines = csvRecords(text).filter { it.isNotBlank() }
        // The separator with the most hits across the first five records wins. Ties go to the
        // earlier entry, so ',' is used when none appears. Quoted characters are counted as well.
        val sep = listOf(',', ';', '\t').maxByOrNull { sep -> lines.take(5).sumOf { l -> l.count { it == sep } } } ?: ','
        val rows = lines.take(MAX_ROWS_PER_SHEET).map { splitCsv(it, sep) }
        val table = DocTable(name.substringBeforeLast('.'), rows)
        return DocContent(name, "csv", listOf(tableSection(table)), listOf(table))
    }

    /**
     * Splits on CR or LF outside quotes, so "\r\n" leaves an empty record that csv filters out. A
     * doubled quote toggles twice and keeps the state. Quotes stay in the record for splitCsv.
     */
    private fun csvRecords(text: String): List<String> {
        val out = mutableListOf<String>()
        val cur = StringBuilder()
        var quoted = false
        for (ch in text) {
            if (ch == '"') quoted = !quoted
            if ((ch == '\n' || ch == '\r') && !quoted) { out += cur.toString(); cur.setLength(0) } else cur.append(ch)
        }
        out += cur.toString()
        return out
    }

    /**
     * Fields are trimmed, and a doubled quote inside quotes gives a literal one: `a,"b,c",""""`
     * splits into a, b,c and ". A trailing separator adds an empty field.
     */
    private fun splitCsv(line: String, sep: Char): List<String> {
        val out = mutableListOf<String>()
        val cur = StringBuilder()
        var quoted = false
        var i = 0
        while (i < line.length) {
            val ch = line[i]
            when {
                ch == '"' && quoted && i + 1 < line.length && line[i + 1] == '"' -> { cur.append('"'); i++ }
                ch == '"' -> quoted = !quoted
                ch == sep && !quoted -> { out += cur.toString().trim(); cur.setLength(0) }
                else -> cur.append(ch)
            }
            i++
        }
        out += cur.toString().trim()
        return out
    }

    // ---------- HTML / EPUB ----------

    /** HTML → teks datar, tanpa dependensi (script/style dihapus, blok jadi baris). */
    fun htmlText(html: String): String {
        var s = html
        // Script, style and head blocks must go before general tag stripping, or their contents
        // would survive as text. "\1" requires the matching closing tag.
        s = s.replace(Regex("(?is)<(script|style|head)[^>]*>.*?</\\1>"), " ")
        // Line breaks and block closers become newlines before every other tag turns into a space.
        s = s.replace(Regex("(?i)<br\\s*/?>|</(p|div|h[1-6]|li|tr|section|article)>"), "\n")
        s = s.replace(Regex("(?i)<li[^>]*>"), "- ")
        s = s.replace(Regex("<[^>]+>"), " ")
        // Entities are decoded after tags are stripped, so "&lt;b&gt;" survives as literal text.
        s = unescape(s)
        s = s.replace(Regex("[ \\t\u00A0]+"), " ")
        // Runs of three or more newlines, with whitespace between them, collapse to one blank
        // line.
        s = s.replace(Regex("\\n\\s*\\n\\s*(\\n\\s*)+"), "\n\n")
        return s.lines().joinToString("\n") { it.trim() }.trim()
    }

    private fun epub(name: String, files: Map<String, String>): DocContent {
        val opfPath = files.keys.firstOrNull { it.endsWith(".opf") }
        val opf = opfPath?.let { files[it] } ?: ""
        // Hrefs are relative to the OPF folder: "OEBPS/content.opf" gives the prefix "OEBPS/".
        val dir = opfPath?.substringBeforeLast('/', "")?.let { if (it.isEmpty()) "" else "$it/" }.orEmpty()
        val manifest = Regex("<item\\s[^>]*>").findAll(opf).associate {
            (attr(it.value, "id") ?: "") to (attr(it.value, "href") ?: "")
        }
        // Reading order follows the spine's itemrefs through the manifest id → href map; hrefs are
        // joined as written.
        var spine = Regex("<itemref\\s[^>]*idref=\"([^\"]+)\"").findAll(opf)
            .mapNotNull { manifest[it.groupValues[1]] }
            .map { dir + it }
            .toList()
        if (spine.isEmpty()) {
            // With no OPF or an empty spine, every HTML-like entry is read in path order.
            spine = files.keys.filter { it.endsWith(".xhtml") || it.endsWith(".html") || it.endsWith(".htm") }.sorted()
        }
        var n = 0
        val sections = spine.mapNotNull { href ->
            val html = files[href] ?: return@mapNotNull null
            val text = htmlText(html)
            // Skipped files do not advance n, so chapter numbers stay consecutive.
            if (text.length < 40) return@mapNotNull null // nav/cover tipis
            n++
            val heading = Regex("(?is)<h[1-2][^>]*>(.*?)</h[1-2]>").find(html)?.groupValues?.get(1)
                ?.let { htmlText(it) }?.take(80)?.takeIf { it.isNotBlank() }
            DocSection(heading?.let { "Bab $n: $it" } ?: "Bab $n", text)
        }
        if (sections.isEmpty()) throw DocException("EPUB ini tidak berisi teks.")
        return DocContent(name, "epub", sections)
    }

    // ---------- Teks polos (txt/md) ----------

    private fun plain(name: String, kind: String, text: String): DocContent {
        // Only "\r\n" is normalised; lone "\r" stays.
        val clean = text.replace("\r\n", "\n").trim()
        if (clean.isEmpty()) throw DocException("File ini kosong.")
        val sections = mutableListOf<DocSection>()
        var title = "Awal"
        val buf = StringBuilder()
        for (line in clean.lines()) {
            val heading = Regex("^#{1,2}\\s+(.+)").find(line)
            // Only "md" splits on "#" or "##" lines, so txt and html become a single "Awal"
            // section. The heading line also stays in the body.
            if (heading != null && kind == "md") {
                if (buf.isNotBlank()) sections += DocSection(title, buf.toString().trim())
                buf.clear()
                title = heading.groupValues[1].trim().take(80)
            }
            buf.append(line).append('\n')
        }
        if (buf.isNotBlank()) sections += DocSection(title, buf.toString().trim())
        return DocContent(name, kind, sections)
    }
}
