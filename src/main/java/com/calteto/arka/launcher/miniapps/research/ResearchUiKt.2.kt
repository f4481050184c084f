package com.calteto.arka.launcher.miniapps.research

import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Stop
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.calteto.arka.launcher.ui.Orbit
import com.calteto.arka.launcher.ui.hud
import com.calteto.arka.launcher.ui.mono
import com.calteto.arka.launcher.ui.text

private val Tint = Color(0xFF8CF5C8)
private val Warn = Color(0xFFFFC46B)

@Composable
private fun LiveBrowser(model: ResearchViewModel, s: ResearchState) {
    // Collected with the lifecycle, so the domain label follows navigation only while the screen
    // is at least started.
    val url by model.browser.url.collectAsStateWithLifecycle()
    // The border turns amber at half opacity during a captcha. animateContentSize smooths the jump
    // when the browser grows from 190 to 460 dp.
    Column(
        Modifier.fillMaxWidth()
            .hud(
                RoundedCornerShape(18.dp), Orbit.hull.copy(0.9f),
                (if (s.captcha) Warn else Tint).copy(0.5f),
            )
            .padding(8.dp)
            .animateContentSize(),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Row(
            Modifier.padding(horizontal = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Box(
                Modifier.size(7.dp).clip(CircleShape)
                    .background(if (s.captcha) Warn else Orbit.lime),
            )
            // Weight 1 lets the domain take the leftover width and pushes the stop button to the
            // end. An empty domain shows "…" so the row keeps its height.
            Text(
                ResearchText.domain(url).ifEmpty { "…" },
                Modifier.weight(1f), maxLines = 1, overflow = TextOverflow.Ellipsis,
                style = mono(11.sp, 500, Orbit.bone),
            )
            // Clipping before clickable keeps the ripple circular. Padding after clickable widens
            // the touch target.
            Box(
                Modifier.clip(CircleShape)
                    .clickable(role = Role.Button, onClick = model::stop)
                    .padding(horizontal = 10.dp, vertical = 4.dp),
            ) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    // The icon has no content description because the text beside it already
                    // labels the button.
                    Icon(Icons.Rounded.Stop, null, Modifier.size(16.dp), tint = Orbit.ice)
                    Text("Hentikan", style = text(12.sp, 600, Orbit.ice))
                }
            }
        }
        // The same captcha flag enlarges the browser below, leaving room to solve the check.
        if (s.captcha) {
            Text(
                "Google meminta verifikasi. Selesaikan di bawah; ARKA lanjut sendiri setelahnya.",
                Modifier.padding(horizontal = 4.dp),
                style = text(12.sp, 600, Warn),
            )
        }
        // The WebView is shared, so detach it from any previous parent before reuse.
        AndroidView(
            factory = { model.browser.view.also { (it.parent as? android.view.ViewGroup)?.removeView(it) } },
            modifier = Modifier.fillMaxWidth().height(if (s.captcha) 460.dp else 190.dp).clip(RoundedCornerShape(12.dp)),
        )
    }
}
