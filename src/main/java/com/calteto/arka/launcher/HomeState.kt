/*
 * Holds the whole home-screen UI state as one immutable value, so each update creates a new copy.
 * The defaults describe a starting state: the home screen, empty app lists, every mini app in the
 * dock, no clip, briefing or notifications, and flags off except isDefaultHome and showArkaApps.
 */
package com.calteto.arka.launcher

import com.calteto.arka.launcher.miniapps.MiniApp
import com.calteto.arka.launcher.miniapps.MiniInfo
import com.calteto.arka.launcher.ui.Wallpaper

data class HomeState(
    val screen: Screen = Screen.HOME,
    val apps: List<AppEntry> = emptyList(),
    val favorites: List<AppEntry> = emptyList(),
    val dock: List<AppEntry> = emptyList(),
    val suggestions: List<AppEntry> = emptyList(),
    val wallpaper: Wallpaper = Wallpaper.ORBITAL,
    val showArkaApps: Boolean = true,
    val dockMinis: List<MiniApp> = MiniApp.entries,
    val miniInfo: Map<MiniApp, MiniInfo> = emptyMap(),
    val clip: Clip? = null,
    val briefing: Briefing? = null,
    val notifs: List<Notif> = emptyList(),
    val notifAccess: Boolean = false,
    val search: SearchResults = SearchResults(),
    val contactsAllowed: Boolean = false,
    val isDefaultHome: Boolean = true,
    val router: RouterInfo = RouterInfo(),
    val intro: Boolean = false,
)
