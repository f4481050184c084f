/*
 * Models each on-screen widget as one variant of a sealed interface of immutable data classes, so
 * a `when` over ArkaWidget must cover all five, and every variant carries an id and a title beside
 * its own payload.
 */
package com.calteto.arka

sealed interface ArkaWidget {
    val id: Long
    val title: String
    data class Card(override val id: Long, override val title: String, val rows: List<Pair<String, String>>) : ArkaWidget
    data class Table(override val id: Long, override val title: String, val headers: List<String>, val rows: List<List<String>>) : ArkaWidget
    data class Checklist(override val id: Long, override val title: String, val items: List<String>, val done: Set<Int>) : ArkaWidget
    data class Choices(override val id: Long, override val title: String, val options: List<String>, val picked: String?) : ArkaWidget
    data class Chart(override val id: Long, override val title: String, val kind: String, val labels: List<String>, val values: List<Double>, val unit: String) : ArkaWidget
}
