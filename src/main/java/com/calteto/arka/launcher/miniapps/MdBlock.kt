/*
 * Represents parsed Markdown as a sealed set of block types, so a `when` over them can be
 * exhaustive; only Item holds child blocks, which turns nested lists into a tree.
 */
package com.calteto.arka.launcher.miniapps

/** Blok Markdown tingkat atas; [Item] dapat memuat blok anak. */
sealed interface MdBlock {
    data class Heading(val level: Int, val text: String) : MdBlock
    data class Code(val lang: String, val code: String) : MdBlock
    data class Quote(val text: String) : MdBlock
    data class Para(val text: String) : MdBlock
    data class Item(val marker: String, val text: String, val indent: Int, val children: List<MdBlock> = emptyList()) : MdBlock
    data object Rule : MdBlock
    /**
     * Header cells are kept apart from the body rows.
     */
    data class Table(val header: List<String>, val rows: List<List<String>>) : MdBlock
}
