/*
 * Renders a small Markdown subset as Compose UI. MiniMarkdown.blocks turns raw text into MdBlock
 * values, with list items holding their own child blocks. MarkdownText keeps that list for as long
 * as the text is unchanged, and MdBlockView draws each block, recursing into item children.
 * Heading, paragraph, item, quote and table text goes through MiniMarkdown.inline, which turns
 * bold, italic and code spans into an AnnotatedString. Code blocks and tables have their own
 * composables that scroll horizontally.
 */
package com.calteto.arka.launcher.miniapps

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ContentCopy
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calteto.arka.launcher.ui.Mono
import com.calteto.arka.launcher.ui.Orbit
import com.calteto.arka.launcher.ui.mono

/**
 * Parsing runs inside remember keyed on text, so a recomposition with the same string reuses the
 * parsed blocks and only a new string reparses.
 */
@Composable
fun MarkdownText(text: String, style: TextStyle, modifier: Modifier = Modifier) {
    val blocks = remember(text) { MiniMarkdown.blocks(text) }
    Column(modifier, verticalArrangement = Arrangement.spacedBy(8.dp)) {
        blocks.forEach { MdBlockView(it, style) }
    }
}

@Composable
private fun MdBlockView(block: MdBlock, style: TextStyle) {
    // Rule is matched by value rather than with is, so it is used as a single object.
    when (block) {
        is MdBlock.Heading -> {
            // Scale the body font by heading level: level 1 gets 1.25×, level 2 gets 1.12× and
            // levels 3 to 6 get 1.04×, so a 14sp body gives a level-2 heading of about 15.7sp.
            val factor = when {
                block.level <= 1 -> 1.25f
                block.level == 2 -> 1.12f
                else -> 1.04f
            }
            Text(
                MiniMarkdown.inline(block.text),
                style = style.copy(fontSize = style.fontSize * factor, fontWeight = FontWeight.Bold),
                modifier = Modifier.padding(top = 4.dp),
            )
        }
        is MdBlock.Para -> Text(MiniMarkdown.inline(block.text), style = style)

        // Daftar bersarang + dukung konten blok di dalam butir (kode, kutipan, sub-daftar).
        is MdBlock.Item -> Row(
            Modifier.padding(start = (block.indent * 16).dp),
            verticalAlignment = Alignment.Top,
        ) {
            // A marker such as "10." has three characters and gets a 28dp slot; "•" and one-digit
            // markers like "3." get 18dp.
            Text(
                block.marker,
                style = style.copy(color = Orbit.ice, fontWeight = FontWeight.SemiBold),
                modifier = Modifier.width(if (block.marker.length > 2) 28.dp else 18.dp),
            )
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // An item whose marker line has no text, only nested content, skips the empty Text
                // so its children start at the top of the column.
                if (block.text.isNotBlank()) Text(MiniMarkdown.inline(block.text), style = style)
                // Children were parsed from the item's own dedented lines, so nested lists, code
                // and quotes are drawn by the same recursion and sit inside the item's padding.
                block.children.forEach { MdBlockView(it, style) }
            }
        }

        is MdBlock.Quote -> Row(Modifier.height(IntrinsicSize.Min)) {
            // IntrinsicSize.Min on the Row lets fillMaxHeight stretch this 3dp bar to the height
            // of the quoted text beside it.
            Box(
                Modifier
                    .width(3.dp)
                    .fillMaxHeight()
                    .clip(CircleShape)
                    .background(Orbit.ice.copy(alpha = 0.6f)),
            )
            Text(
                MiniMarkdown.inline(block.text),
                style = style.copy(color = style.color.copy(alpha = 0.8f), fontStyle = FontStyle.Italic),
                modifier = Modifier.padding(start = 10.dp),
            )
        }
        is MdBlock.Code -> CodeBlock(block)
        is MdBlock.Table -> TableBlock(block, style)
        // Padding comes before height, so the line is 1dp tall with 4dp of empty space above and
        // below it.
        MdBlock.Rule -> Box(
            Modifier
                .fillMaxWidth()
                .padding(vertical = 4.dp)
                .height(1.dp)
                .background(Orbit.wire),
        )
    }
}

// Kode: header berlabel + tombol salin + scroll horizontal, surface gelap dengan aksen ice.
@Composable
private fun CodeBlock(block: MdBlock.Code) {
    // Context is read during composition because the click lambda below runs outside it and passes
    // it to copyText.
    val context = LocalContext.current
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(Color(0xFF05070A))
            .border(1.dp, Orbit.wire, RoundedCornerShape(12.dp)),
    ) {
        Row(
            Modifier
                .fillMaxWidth()
                .background(Orbit.hull)
                .padding(start = 12.dp, end = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // An empty language tag after the opening fence shows "KODE"; otherwise the tag is
            // upper-cased, so ```kotlin shows "KOTLIN".
            Text(
                block.lang.ifBlank { "kode" }.uppercase(),
                style = mono(10.sp, 600, Orbit.ice, 1.2.sp),
                modifier = Modifier.weight(1f),
            )
            // Padding is applied after clickable, so it widens the touch target around the icon
            // and label; a click passes the raw code text to copyText.
            Row(
                Modifier
                    .clip(CircleShape)
                    .clickable(role = Role.Button, onClickLabel = "Salin kode") { copyText(context, block.code) }
                    .padding(horizontal = 8.dp, vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                Icon(Icons.Rounded.ContentCopy, null, Modifier.size(13.dp), tint = Orbit.mist)
                Text("Salin", style = mono(10.sp, 600, Orbit.mist, 0.4.sp))
            }
        }
        // The code keeps its own line breaks and scrolls sideways instead of wrapping long lines.
        Text(
            block.code,
            Modifier
                .horizontalScroll(rememberScrollState())
                .padding(12.dp),
            style = TextStyle(
                color = Color(0xFFD8E2EE), fontSize = 12.5.sp,
                fontFamily = Mono, lineHeight = 19.sp,
            ),
        )
    }
}

// Tabel: scroll horizontal + lebar kolom tetap agar kolom panjang tidak merusak layout;
// header di-bold; sel di-render inline markdown.
@Composable
private fun TableBlock(table: MdBlock.Table, style: TextStyle) {
    // Column count comes from the header alone: body cells beyond it are not drawn, and missing
    // cells render as empty text.
    val cols = table.header.size
    // Each column is estimated at 7dp per character of its longest cell plus 24dp, clamped to
    // 84..140dp for the first column and 84..200dp for the others: 10 characters gives 94dp, 30
    // gives 234dp, cut to 200 (140 in column 0), and 5 gives 59dp, raised to 84.
    val widths = (0 until cols).map { c ->
        val longest = (listOf(table.header) + table.rows).maxOf { r -> r.getOrNull(c)?.length ?: 0 }
        (longest * 7 + 24).coerceIn(84, if (c == 0) 140 else 200).dp
    }
    // The scroll state is held outside the scrolling Column so the hint below can read value and
    // maxValue.
    val scroll = rememberScrollState()
    val cellStyle = style.copy(fontSize = style.fontSize * 0.9f, lineHeight = style.fontSize * 1.3f)
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Box(
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(12.dp))
                .border(1.dp, Orbit.wire, RoundedCornerShape(12.dp)),
        ) {
            // SATU kolom pembungkus: header + body bergerak mengikuti satu horizontalScroll,
            // jadi kolom tetap sejajar meski digeser ke kiri. Baris dibatasi garis sendiri.
            Column(Modifier.horizontalScroll(scroll)) {
                (listOf(table.header) + table.rows).forEachIndexed { ri, row ->
                    Row(
                        Modifier
                            .height(IntrinsicSize.Min)
                            .background(
                                when {
                                    // Index 0 is the header; body rows at even overall indexes,
                                    // the second, fourth and so on, get the faint stripe.
                                    ri == 0 -> Orbit.hull
                                    ri % 2 == 0 -> Color.White.copy(alpha = 0.030f)
                                    else -> Color.Transparent
                                },
                            ),
                        verticalAlignment = Alignment.Top,
                    ) {
                        for (ci in 0 until cols) {
                            Text(
                                MiniMarkdown.inline(row.getOrNull(ci) ?: ""),
                                // width (bukan widthIn) = lebar PASTI, agar header & body selebar sama.
                                style = if (ri == 0) cellStyle.copy(color = Orbit.ice, fontWeight = FontWeight.Bold) else cellStyle,
                                modifier = Modifier
                                    .width(widths[ci])
                                    .widthIn(min = 84.dp)
                                    .fillMaxHeight()
                                    .padding(horizontal = 10.dp, vertical = 8.dp),
                            )
                            // The 1dp divider goes between cells but not after the last column,
                            // which is why the separator width below adds cols - 1 dp.
                            if (ci < cols - 1) {
                                Box(Modifier.width(1.dp).fillMaxHeight().background(Orbit.wire))
                            }
                        }
                    }
                    // The combined list has rows.size + 1 entries, so a line is drawn under the
                    // header and every body row except the last, whose bottom edge is the outer
                    // border.
                    if (ri < table.rows.size) {
                        // Lebar garis pemisah = total kolom + sekat, agar tak menjorok di kanan.
                        Box(
                            Modifier
                                .width(widths.fold(0.dp) { t, w -> t + w } + (cols - 1).dp)
                                .height(1.dp)
                                .background(Orbit.wire),
                        )
                    }
                }
            }
        }
        // Petunjuk bisa digeser hanya bila kontennya memang lebih lebar dari layar.
        if (scroll.maxValue > 0) {
            // The hint flips once the scroll reaches the right end.
            val hint = if (scroll.value < scroll.maxValue) "Geser tabel ke kiri untuk kolom lain →" else "← Geser kembali"
            Text(
                hint,
                style = mono(10.sp, 500, Orbit.mist, 0.3.sp),
                modifier = Modifier
                    .align(Alignment.End)
                    .padding(end = 4.dp),
            )
        }
    }
}

/** Markdown sederhana keluaran model: blok (judul, kode, kutipan, daftar bersarang, garis, tabel, paragraf) dan inline. */
object MiniMarkdown {
    /**
     * One to six hashes, whitespace, then the title; matched on the trimmed line, so indented
     * headings also count.
     */
    private val HEADING = Regex("(#{1,6})\\s+(.*)")
    /**
     * One of -, * or _ followed by at least two more of the same character, spaces allowed
     * between, so "---" and "* * *" match but "-*-" does not.
     */
    private val RULE = Regex("([-*_])(\\s*\\1){2,}")
    /**
     * Group 1 captures leading spaces, then comes a bullet -, * or +, or digits ending in . or ),
     * then whitespace and the item text.
     */
    private val ITEM = Regex("( *)([-*+]|\\d+[.)])\\s+(.*)")
    /**
     * Code is tried first, so markers inside backticks stay literal, and ** and __ are tried
     * before single markers, so "**a**" is bold; single markers need non-space characters at both
     * ends, and _ must not touch a word character, so snake_case_name stays plain.
     */
    private val INLINE = Regex("`([^`]+)`|\\*\\*(.+?)\\*\\*|__(.+?)__|\\*(\\S(?:.*?\\S)?)\\*|(?<!\\w)_(\\S(?:.*?\\S)?)_(?!\\w)")

    /**
     * Tabs become four spaces before splitting, so indent() and the item rules count only spaces.
     */
    fun blocks(text: String): List<MdBlock> = parse(text.replace("\t", "    ").lines())

    /**
     * Each pass classifies line i, appends at most one block and sets end to the first unconsumed
     * line; case order settles overlaps, so "- - -", which also matches ITEM, becomes a rule.
     */
    private fun parse(lines: List<String>): List<MdBlock> {
        val out = mutableListOf<MdBlock>()
        var i = 0
        while (i < lines.size) {
            val t = lines[i].trim()
            // ITEM is matched with the leading spaces kept, because they give the item's nesting
            // depth.
            val item = ITEM.matchEntire(lines[i].trimEnd())
            var end = i + 1
            when {
                t.isEmpty() -> Unit
                t.startsWith("```") -> {
                    // The fence closes at the next line starting with ```; if there is none, the
                    // code runs to the end of the input.
                    end = (i + 1 until lines.size).firstOrNull { lines[it].trim().startsWith("```") } ?: lines.size
                    out += MdBlock.Code(t.drop(3).trim(), lines.subList(i + 1, end).joinToString("\n"))
                    // Skip the closing fence; with no fence end becomes lines.size + 1, which
                    // still ends the loop.
                    end++
                }
                // Trailing hashes and spaces are stripped, so "## Setup ##" becomes a level-2
                // "Setup".
                HEADING.matches(t) -> HEADING.matchEntire(t)!!.groupValues
                    .let { out += MdBlock.Heading(it[1].length, it[2].trimEnd('#', ' ')) }
                RULE.matches(t) -> out += MdBlock.Rule
                startsTable(lines, i) -> {
                    end = i + 2
                    // After the header and rule line, the body takes following lines while each
                    // contains |.
                    while (end < lines.size && '|' in lines[end]) end++
                    out += MdBlock.Table(cells(t), lines.subList(i + 2, end).map(::cells))
                }
                t.startsWith(">") -> {
                    // Each quoted line loses only its first > and surrounding spaces, so ">> x"
                    // keeps one > in the text.
                    while (end < lines.size && lines[end].trim().startsWith(">")) end++
                    out += MdBlock.Quote(lines.subList(i, end).joinToString("\n") { it.trim().drop(1).trim() })
                }
                item != null -> {
                    // Lines indented deeper than the marker (blank lines between them too) are the item's own blocks.
                    val lead = item.groupValues[1].length
                    // Blank lines are absorbed even when no indented line follows; the next loop
                    // hands trailing blanks back so they are not part of the body.
                    while (end < lines.size && (lines[end].isBlank() || indent(lines[end]) > lead)) end++
                    while (end > i + 1 && lines[end - 1].isBlank()) end--
                    val body = lines.subList(i + 1, end)
                    // The body is dedented by its smallest non-blank indent, so a sub-list
                    // indented 2 or 4 spaces parses as if it started at column 0; an empty body
                    // gives 0.
                    val cut = body.filter { it.isNotBlank() }.minOfOrNull(::indent) ?: 0
                    // "3)" becomes "3." and every bullet becomes "•".
                    val marker = item.groupValues[2].let { if (it[0].isDigit()) it.dropLast(1) + "." else "•" }
                    // The level is lead / 2, so 4 leading spaces give level 2 and 32dp of start
                    // padding; the body is parsed recursively into the children.
                    out += MdBlock.Item(marker, item.groupValues[3], lead / 2, parse(body.map { it.drop(cut) }))
                }
                else -> {
                    // A paragraph gathers lines until a blank line, a line that starts another
                    // block or a table header, so soft-wrapped lines stay together.
                    while (end < lines.size && lines[end].isNotBlank() && !startsBlock(lines[end]) && !startsTable(lines, end)) end++
                    out += MdBlock.Para(lines.subList(i, end).joinToString("\n") { it.trim() })
                }
            }
            i = end
        }
        return out
    }

    /**
     * Mirrors the non-table cases of parse to end a paragraph; ITEM again sees the untrimmed
     * start.
     */
    private fun startsBlock(line: String) = line.trim().let {
        it.startsWith("```") || it.startsWith(">") || HEADING.matches(it) || RULE.matches(it) || ITEM.matches(line.trimEnd())
    }

    /**
     * The line must hold at least one dash and only |, :, - and spaces, so "|---|:-:|" qualifies,
     * as does a bare "---" under a line containing |.
     */
    private fun isTableRule(t: String) = '-' in t && t.all { it in "|:- " }

    /** A line with a `|` followed by a rule line such as `|---|:-:|` opens a table. */
    private fun startsTable(lines: List<String>, i: Int) = '|' in lines[i] && i + 1 < lines.size && isTableRule(lines[i + 1].trim())

    /**
     * Outer pipes are removed once and the rest is split on |, so "| a | b |" gives ["a", "b"].
     */
    private fun cells(line: String) = line.trim().removePrefix("|").removeSuffix("|").split('|').map { it.trim() }

    private fun indent(line: String) = line.length - line.trimStart().length

    /** `**tebal**`/`__tebal__`, `*miring*`/`_miring_` dan `` `kode` `` menjadi gaya teks. */
    fun inline(text: String): AnnotatedString = buildAnnotatedString {
        // at marks the start of text not yet copied; each match first appends the plain text
        // before it.
        var at = 0
        for (m in INLINE.findAll(text)) {
            append(text.substring(at, m.range.first))
            // Groups that did not take part destructure as empty strings, and every group needs at
            // least one character, so exactly one is non-empty and picks the style.
            val (code, bold, bold2, em, em2) = m.destructured
            when {
                code.isNotEmpty() -> withStyle(SpanStyle(fontFamily = Mono, background = Orbit.wire)) { append(code) }
                // Bold and italic content goes back through inline, so "**see `x`**" yields bold
                // text holding a code span; code content is appended unchanged.
                bold.isNotEmpty() || bold2.isNotEmpty() -> withStyle(SpanStyle(fontWeight = FontWeight.Bold)) { append(inline(bold + bold2)) }
                else -> withStyle(SpanStyle(fontStyle = FontStyle.Italic)) { append(inline(em + em2)) }
            }
            // range.last is inclusive, so plain text resumes one past it; the final append adds
            // the remainder, or the whole text when nothing matched.
            at = m.range.last + 1
        }
        append(text.substring(at))
    }
}
