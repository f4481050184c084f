/*
 * Bundles one search query with its matching actions, apps and contacts.
 */
package com.calteto.arka.launcher

data class SearchResults(
    val query: String = "",
    val actions: List<Action> = emptyList(),
    val apps: List<AppEntry> = emptyList(),
    val contacts: List<Contact> = emptyList(),
)
