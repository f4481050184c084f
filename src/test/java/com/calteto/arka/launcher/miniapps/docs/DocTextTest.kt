/*
 * Tests how DocText turns text, Markdown, CSV, HTML, Word, PowerPoint, Excel and EPUB bytes into
 * labelled sections and tables, and its refusal messages. It also tests TableStats' number
 * summary, DocIndex's ranking and context packing, and DocCite's cleanup of invented source
 * labels. All inputs are built in memory: zip writes named entries, and docx wraps paragraphs in a
 * minimal document.xml. A 30-page document with one distinctive page drives the search tests.
 */
package com.calteto.arka.launcher.miniapps.docs

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.ByteArrayOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/** A zip (docx, pptx, xlsx, epub) of the given entries. */
internal fun zip(vararg entries: Pair<String, String>): ByteArray = ByteArrayOutputStream().also { out ->
    ZipOutputStream(out).use { z -> entries.forEach { (name, text) -> z.putNextEntry(ZipEntry(name)); z.write(text.toByteArray()) } }
}.toByteArray()

/** A docx of paragraphs; a paragraph starting with "# " has the Heading1 style. */
internal fun docx(vararg paragraphs: String): ByteArray = zip(
    "word/document.xml" to paragraphs.joinToString("", "<w:document><w:body>", "</w:body></w:document>") {
        // Text is put into the XML without escaping, so paragraphs passed to docx must not contain
        // "<" or "&".
        val style = if (it.startsWith("# ")) "<w:pPr><w:pStyle w:val=\"Heading1\"/></w:pPr>" else ""
        "<w:p>$style<w:r><w:t xml:space=\"preserve\">${it.removePrefix("# ")}</w:t></w:r></w:p>"
    },
)

class DocTextTest {
    // The kind comes from the file name alone, since no MIME type is passed.
    private fun read(name: String, bytes: ByteArray) = DocText.read(name, DocText.kindOf(name, null), bytes)
    private fun sections(c: DocContent) = c.sections.map { it.label to it.text }

    @Test
    fun plainTextMarkdownCsvAndHtmlBecomeSections() {
        // CRLF becomes "\n", the trailing newline is dropped, and text with no headings becomes
        // one section labelled "Awal".
        assertEquals(listOf("Awal" to "satu\ndua"), sections(read("catatan.txt", "satu\r\ndua\n".toByteArray())))
        // Text before the first heading goes to "Awal"; each heading starts a section labelled
        // with the heading text, and the section keeps the heading line itself.
        assertEquals(
            listOf("Awal" to "Pengantar", "Satu" to "# Satu\nisi", "Dua" to "## Dua\nisi dua"),
            sections(read("buku.md", "Pengantar\n# Satu\nisi\n## Dua\nisi dua".toByteArray())),
        )
        // The semicolon separator is detected; quoted cells keep their separators, and a doubled
        // quote becomes one quote. The empty last cell of "Teh" stays as "".
        val csv = read("harga.csv", "Barang;Harga;Catatan\nKopi;\"12.500\";\"enak; \"\"mantap\"\"\"\nTeh;7.000;\n".toByteArray())
        assertEquals(listOf(listOf("Barang", "Harga", "Catatan"), listOf("Kopi", "12.500", "enak; \"mantap\""), listOf("Teh", "7.000", "")), csv.tables.single().rows)
        // The sheet label comes from the file name without its extension.
        assertEquals("Sheet harga", csv.sections.single().label)
        // A quoted cell may hold a line break.
        assertEquals(listOf(listOf("Nama", "Alamat"), listOf("Budi", "Jl. Mawar\nBandung")),
            read("alamat.csv", "Nama,Alamat\nBudi,\"Jl. Mawar\nBandung\"\n".toByteArray()).tables.single().rows)
        // The Harga numbers use "." for thousands: 12.500 + 7.000 = 19.500, with a mean of 9.750.
        // The text-only columns are left out, and the header is not counted as a data row.
        assertEquals(
            "Ringkasan angka sheet harga (2 baris data, dihitung kode):\n" +
                "Harga: 2 angka, total 19.500, rata-rata 9.750, terkecil 7.000, terbesar 12.500",
            TableStats.summary(csv.tables.single()),
        )
        // Head, style and script content are dropped; the heading and each list item become their
        // own lines, items prefixed "- ", and &amp; and &#33; are decoded.
        val html = "<html><head><title>t</title><style>p{}</style></head><body><h1>Judul</h1><ul><li>satu</li><li>dua</li></ul>" +
            "<script>x()</script><p>a&amp;b&#33;</p></body></html>"
        assertEquals(listOf("Awal" to "Judul\n- satu\n- dua\na&b!"), sections(read("halaman.htm", html.toByteArray())))
        // A reference past the last code point stays as written.
        assertEquals("a &#1114112;", DocText.unescape("a &#1114112;"))
    }

    @Test
    fun officeAndEpubFilesAreReadFromTheirXml() {
        // Heading1 starts a section, and <w:tab/> becomes a tab. A numbered paragraph gets "- ",
        // and table cells join with " | ". "Judul2" counts as a heading because styles.xml names
        // it "heading 2", yet its line is written with a single "#".
        val word = zip(
            "word/document.xml" to "<w:document><w:body><w:p><w:pPr><w:pStyle w:val=\"Heading1\"/></w:pPr><w:r><w:t>Pendahuluan</w:t></w:r></w:p>" +
                "<w:p><w:r><w:t xml:space=\"preserve\">Kopi &amp; teh</w:t></w:r><w:r><w:tab/><w:t>dijual.</w:t></w:r></w:p>" +
                "<w:p><w:pPr><w:numPr/></w:pPr><w:r><w:t>butir</w:t></w:r></w:p>" +
                "<w:tbl><w:tr><w:tc><w:p><w:r><w:t>Barang</w:t></w:r></w:p></w:tc><w:tc><w:p><w:r><w:t>Harga</w:t></w:r></w:p></w:tc></w:tr></w:tbl>" +
                "<w:p><w:pPr><w:pStyle w:val=\"Judul2\"/></w:pPr><w:r><w:t>Penutup</w:t></w:r></w:p><w:p><w:r><w:t>Selesai.</w:t></w:r></w:p></w:body></w:document>",
            "word/styles.xml" to "<w:styles><w:style w:type=\"paragraph\" w:styleId=\"Judul2\"><w:name w:val=\"heading 2\"/></w:style></w:styles>",
        )
        assertEquals(
            listOf("Pendahuluan" to "# Pendahuluan\nKopi & teh\tdijual.\n- butir\nBarang | Harga", "Penutup" to "# Penutup\nSelesai."),
            sections(read("laporan.docx", word)),
        )

        fun slide(vararg lines: String) = lines.joinToString("", "<p:sld>", "</p:sld>") { "<a:p><a:r><a:t>$it</a:t></a:r></a:p>" }
        // Slides sort by number, not name, so slide2, slide3, slide10 take positions 1, 2, 3.
        // Empty slide3 is dropped but the positions are kept, so slide10 is "Slide 3". Notes are
        // found through the slide's rels file, and the lone "2" line in them is left out.
        val deck = zip(
            "ppt/slides/slide10.xml" to slide("Akhir"),
            "ppt/slides/slide2.xml" to slide("Judul", "Isi &lt;1&gt;"),
            "ppt/slides/_rels/slide2.xml.rels" to "<Relationships><Relationship Target=\"../notesSlides/notesSlide1.xml\"/></Relationships>",
            "ppt/notesSlides/notesSlide1.xml" to slide("Ucapkan salam", "2"),
            "ppt/slides/slide3.xml" to slide(),
        )
        assertEquals(
            listOf("Slide 1" to "Judul\nIsi <1>\nCatatan pembicara: Ucapkan salam", "Slide 3" to "Akhir"),
            sections(read("kuliah.pptx", deck)),
        )

        // The sheet name has &amp; decoded. t="s" indexes shared strings, with rich runs joined
        // ("Ko" + "pi"). Skipped columns become empty cells (A2, C2 gives "Kopi |  | 12.5"), 12.50
        // prints as 12.5, and a t="b" value of 1 prints as TRUE.
        val book = zip(
            "xl/workbook.xml" to "<workbook><sheets><sheet name=\"Jual &amp; Beli\" sheetId=\"1\" r:id=\"rId1\"/></sheets></workbook>",
            "xl/_rels/workbook.xml.rels" to "<Relationships><Relationship Id=\"rId1\" Target=\"worksheets/sheet1.xml\"/></Relationships>",
            "xl/sharedStrings.xml" to "<sst><si><t>Barang</t></si><si><t>Harga</t></si><si><r><t>Ko</t></r><r><t>pi</t></r></si></sst>",
            "xl/worksheets/sheet1.xml" to "<worksheet><sheetData><row r=\"1\"><c r=\"A1\" t=\"s\"><v>0</v></c><c r=\"B1\" t=\"s\"><v>1</v></c></row>" +
                "<row r=\"2\"><c r=\"A2\" t=\"s\"><v>2</v></c><c r=\"C2\"><v>12.50</v></c></row>" +
                "<row r=\"3\"><c r=\"A3\" t=\"inlineStr\"><is><t>Teh</t></is></c><c r=\"B3\"><v>7000</v></c><c r=\"D3\" t=\"b\"><v>1</v></c></row></sheetData></worksheet>",
        )
        val sheet = read("jual.xlsx", book)
        assertEquals(listOf("Sheet Jual & Beli" to "Barang | Harga\nKopi |  | 12.5\nTeh | 7000 |  | TRUE"), sections(sheet))
        assertEquals("Jual & Beli", sheet.tables.single().name)

        val chapter = "Pada suatu hari yang cerah, seorang anak berjalan ke pasar."
        // Chapters follow the spine, not the manifest order. The nav entry yields no chapter, and
        // chapters are numbered from 1 with their first h1 appended to the label. The head's title
        // is not part of the text.
        val epub = zip(
            "OEBPS/content.opf" to "<package><manifest><item id=\"c2\" href=\"bab2.xhtml\"/><item id=\"c1\" href=\"bab1.xhtml\"/>" +
                "<item id=\"nav\" href=\"nav.xhtml\"/></manifest><spine><itemref idref=\"nav\"/><itemref idref=\"c1\"/><itemref idref=\"c2\"/></spine></package>",
            "OEBPS/nav.xhtml" to "<html><body><p>Daftar isi</p></body></html>",
            "OEBPS/bab1.xhtml" to "<html><head><title>x</title></head><body><h1>Awal Mula</h1><p>$chapter</p></body></html>",
            "OEBPS/bab2.xhtml" to "<html><body><p>$chapter</p></body></html>",
        )
        assertEquals(listOf("Bab 1: Awal Mula" to "Awal Mula\n$chapter", "Bab 2" to chapter), sections(read("cerita.epub", epub)))
    }

    @Test
    fun oldUnknownAndBrokenFilesAreRefusedWithAMessage() {
        // A name with no extension falls back to the MIME type.
        assertEquals("pdf", DocText.kindOf("unduhan", "application/pdf"))
        assertEquals("docx", DocText.kindOf("unduhan", "application/vnd.openxmlformats-officedocument.wordprocessingml.document"))
        for ((name, message) in listOf(
            "lama.doc" to "Format lama (.doc/.xls/.ppt) belum didukung. Simpan ulang sebagai .docx/.xlsx/.pptx.",
            "gambar.bin" to "Jenis file ini belum didukung.",
            "rusak.docx" to "File rusak atau bukan dokumen Office/EPUB.",
            "kosong.txt" to "File ini kosong.",
        )) {
            // Only the empty-file case passes zero bytes; the others pass the non-zip bytes "bukan
            // zip".
            assertEquals(message, assertThrows(DocException::class.java) { read(name, if (name == "kosong.txt") ByteArray(0) else "bukan zip".toByteArray()) }.message)
        }
        // A docx whose only paragraph is a space parses but holds no text, and gets its own
        // message.
        assertEquals("Dokumen Word ini tidak berisi teks.", assertThrows(DocException::class.java) { read("a.docx", docx(" ")) }.message)
    }

    private val filler = "Bagian ini membahas hal umum tentang kegiatan sekolah dan jadwal harian murid. "
    // Thirty sections of identical filler, except page 17, the only one about the budget.
    private val doc = DocContent("rapat.pdf", "pdf", (1..30).map { i ->
        DocSection("Hal. $i", if (i == 17) "Anggaran pembangunan aula adalah Rp 5 miliar." else filler.repeat(5))
    })

    @Test
    fun docIndexRanksBm25AndPacksTheContextInDocumentOrder() {
        val index = DocIndex(doc)
        // search returns zero-based section indices, so 16 is "Hal. 17"; "anggarannya" must match
        // "Anggaran". A query of only "apa", "dan" and "yang" returns no hits.
        assertEquals(16, index.search("Berapa anggarannya?").first())
        assertEquals(emptyList<Int>(), index.search("apa dan yang"))
        // The packed context fits 2,000 characters and lists the hit with its neighbours in
        // document order, pages 16, 17, 18, starting at "[Hal. 16]".
        val context = index.context("Berapa anggarannya?", 2000)
        assertTrue(context.length <= 2000)
        assertTrue(context.startsWith("[Hal. 16]"))
        assertTrue("Rp 5 miliar" in context)
        assertEquals(listOf("Hal. 16", "Hal. 17", "Hal. 18"), index.labelsOf(context).take(3))
        // A small document goes whole; a question with no hits samples the whole document.
        val small = DocIndex(DocContent("a.txt", "txt", listOf(DocSection("Awal", "satu"), DocSection("Dua", "dua"))))
        // A document that fits the budget comes back whole, as "[label]\ntext" blocks separated by
        // a blank line.
        assertEquals("[Awal]\nsatu\n\n[Dua]\ndua", small.context("x", 9000))
        // With no hits, the sample spreads from page 1 to beyond page 20 instead of bunching at
        // the start.
        val labels = index.labelsOf(index.context("zzz", 3000))
        assertTrue(labels.first() == "Hal. 1" && labels.size > 3 && labels.last().removePrefix("Hal. ").toInt() > 20)
    }

    @Test
    fun docCiteDropsOnlyInventedSourceLabels() {
        // Only "[Hal. 9]", which is not in the known list, is removed along with its leading
        // space. "[Budi, 2024]" is not a source label, and the combined bracket includes the known
        // "Hal. 2", so both stay.
        assertEquals(
            "Naik. Turun [Hal. 2]. Oleh [Budi, 2024] dan [Slide 3; Hal. 2]",
            DocCite.clean("Naik [Hal. 9]. Turun [Hal. 2]. Oleh [Budi, 2024] dan [Slide 3; Hal. 2]", listOf("Hal. 2")),
        )
        // When the known list contains "…", "[Hal. 9]" is left in place.
        assertEquals("Naik [Hal. 9].", DocCite.clean("Naik [Hal. 9].", listOf("Hal. 1", "…", "Hal. 30")))
    }
}
