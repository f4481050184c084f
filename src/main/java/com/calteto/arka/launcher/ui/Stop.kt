package com.calteto.arka.launcher.ui

import androidx.compose.ui.graphics.vector.ImageVector
import com.calteto.arka.launcher.AppEntry
import com.calteto.arka.launcher.miniapps.MiniApp

/**
 * One destination: an installed app, an in-launcher Hub, or a Mini-App.
 * Labels are upper-cased with the launcher's [ID] locale.
 */
private sealed class Stop(val key: String, val label: String) {
    /**
     * The "app:" and "mini:" prefixes keep app keys and Mini-App ids from colliding.
     */
    class App(val app: AppEntry) : Stop("app:${app.key}", app.label.uppercase(ID))
    /**
     * Hub keys and labels are used as given, with no prefix or upper-casing.
     */
    class Hub(key: String, label: String, val icon: ImageVector) : Stop(key, label)
    class Mini(val app: MiniApp) : Stop("mini:${app.id}", app.title.uppercase(ID))
}
