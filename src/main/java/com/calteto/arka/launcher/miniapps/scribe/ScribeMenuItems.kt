/*
 * Keeps the share and delete labels and icons as single static composable instances, so each use
 * shares one lambda instead of building a new one. Labels use the shared text style at 14 sp,
 * weight 500, and icons are white at 18 dp.
 */
package com.calteto.arka.launcher.miniapps.scribe

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material.icons.rounded.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.calteto.arka.launcher.ui.text

/** Lambda komposisi statis yang di-cache untuk layar Scribe. */
object ScribeMenuItems {
    /**
     * Emits no UI.
     */
    internal val `lambda$1169906992`: @Composable () -> Unit = {}

    internal val shareLabel: @Composable () -> Unit = {
        Text("Bagikan", style = text(14.sp, 500))
    }

    /**
     * Null content description, so accessibility services skip the icon and rely on the label.
     */
    internal val shareIcon: @Composable () -> Unit = {
        Icon(Icons.Rounded.Share, null, Modifier.size(18.dp), tint = Color.White)
    }

    internal val deleteLabel: @Composable () -> Unit = {
        Text("Hapus", style = text(14.sp, 500))
    }

    internal val deleteIcon: @Composable () -> Unit = {
        Icon(Icons.Rounded.Delete, null, Modifier.size(18.dp), tint = Color.White)
    }

    /**
     * Emits no UI.
     */
    internal val `lambda$888478908`: @Composable () -> Unit = {}

    /**
     * Emits no UI.
     */
    internal val `lambda$1693498812`: @Composable () -> Unit = {}
}
