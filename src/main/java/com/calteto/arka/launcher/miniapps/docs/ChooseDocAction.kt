package com.calteto.arka.launcher.miniapps.docs

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher

/** Opens the document picker through the given launcher. */
internal class ChooseDocAction(
    private val pick: ManagedActivityResultLauncher<Array<String>, Uri?>,
) : () -> Unit {
    override fun invoke() = choose(pick)
}

private fun choose(pick: ManagedActivityResultLauncher<Array<String>, Uri?>) {
    pick.launch(arrayOf("*/*"))
}
