package com.calteto.arka.launcher.miniapps.research

/**
 * Working state for one research run.
 */
data class Research(
    val id: String,
    val question: String,
    val deep: Boolean,
    val createdAt: Long,
    val keywords: List<String> = emptyList(),
    val engine: String = "",
    /** Whether the question asks for one measurable quantity (price, cost, a number) that can be compared
     *  across sources. */
    val numeric: Boolean = false,
    /** True when the quantity is money in Rupiah. */
    val rupiah: Boolean = false,
    /** Unit the question is about: "Rp" for Rupiah, otherwise the planner's label ("persen", "GB", …). */
    val unit: String = "",
    /** What is being measured in plain words, named by the planner. */
    val measure: String = "",
    val sources: List<Source> = emptyList(),
    val summary: String = "",
    val findings: List<Finding> = emptyList(),
    val suggestions: List<String> = emptyList(),
    val followUps: List<FollowUp> = emptyList(),
    val stopped: Boolean = false
) {
    /** Sources that were read and state the asked quantity for the object actually in question. */
    val counted: List<Source>
        get() = sources.filter { it.state == SrcState.USEFUL && it.value != null && it.cond == "sesuai" }
}
