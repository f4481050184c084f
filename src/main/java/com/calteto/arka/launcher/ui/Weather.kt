/*
 * Shows the current weather as a tappable Compose readout built from a Weather value.
 * WeatherWidget starts from WeatherStore's cached value, then, while the screen is resumed, loads
 * from WeatherStore every 30 minutes and publishes each non-null result. The permission flag and a
 * refresh counter are the producer's keys, so granting coarse location or tapping restarts the
 * loop, and a tap-driven restart forces its first load. describe turns the weather code and day
 * flag into the label, icon and accent that are drawn. Without data, a single prompt row asks for
 * permission or reloads instead.
 */
package com.calteto.arka.launcher.ui

import android.Manifest
import android.content.Context
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AcUnit
import androidx.compose.material.icons.rounded.Cloud
import androidx.compose.material.icons.rounded.DarkMode
import androidx.compose.material.icons.rounded.LocationOn
import androidx.compose.material.icons.rounded.Thunderstorm
import androidx.compose.material.icons.rounded.Umbrella
import androidx.compose.material.icons.rounded.WbCloudy
import androidx.compose.material.icons.rounded.WbSunny
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import java.util.Locale
import kotlinx.coroutines.delay

/** Cuaca: suhu °C + kode cuaca + siang/malam. */
data class Weather(
    val temp: Int,
    val code: Int,
    val day: Boolean,
    val hi: Int,
    val lo: Int,
    val place: String?,
    val at: Long,
)

/** Map WMO weather code → (Indonesian label, icon, accent). */
private fun describe(code: Int, day: Boolean): Triple<String, ImageVector, Color> = when (code) {
    /**
     * Only the clear and partly-cloudy codes swap in a night icon when day is false; every other
     * code keeps one icon.
     */
    0 -> Triple("Cerah", if (day) Icons.Rounded.WbSunny else Icons.Rounded.DarkMode, Color(0xFFFFD86B))
    1, 2 -> Triple("Cerah berawan", if (day) Icons.Rounded.WbCloudy else Icons.Rounded.DarkMode, Color(0xFFFFD86B))
    3 -> Triple("Berawan", Icons.Rounded.Cloud, Orbit.mist)
    /**
     * Fog codes share the overcast icon and accent; any code absent from these branches ends in
     * the dash label with the cloud icon.
     */
    45, 48 -> Triple("Berkabut", Icons.Rounded.Cloud, Orbit.mist)
    in 51..57 -> Triple("Gerimis", Icons.Rounded.Umbrella, Orbit.ice)
    in 61..67, in 80..82 -> Triple(
        if (code == 65 || code == 82) "Hujan lebat" else "Hujan", Icons.Rounded.Umbrella, Orbit.ice
    )
    in 71..77, 85, 86 -> Triple("Salju", Icons.Rounded.AcUnit, Orbit.bone)
    in 95..99 -> Triple("Badai petir", Icons.Rounded.Thunderstorm, Color(0xFFB18CFF))
    else -> Triple("—", Icons.Rounded.Cloud, Orbit.mist)
}

/** Minimal weather readout — temperature + condition + location. */
@Composable
fun WeatherWidget(modifier: Modifier = Modifier) {
    val ctx = LocalContext.current
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Seeded once from the current permission state, then updated by the dialog result and again
    // on each RESUMED pass, so a grant made in system settings is also picked up.
    val hasPerm = remember { mutableStateOf(WeatherStore.hasPermission(ctx)) }
    // Exists only as a producer key: each increment cancels the running loop and starts a new one.
    var refresh by remember { mutableIntStateOf(0) }
    val ask = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted -> hasPerm.value = granted }

    // A change in either key relaunches this block, but the state itself is kept, so it holds its
    // last value until a new load succeeds.
    val wx by produceState<Weather?>(
        initialValue = WeatherStore.cached(ctx),
        hasPerm.value,
        refresh,
    ) {
        // Force a real fetch after a refresh tap; later loads in the loop are not forced.
        var force = refresh > 0
        // Cancels the loop when the lifecycle falls below RESUMED and reruns it on resume, so each
        // return to the screen loads again, unforced after the first pass.
        lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            hasPerm.value = WeatherStore.hasPermission(ctx)
            while (true) {
                // A null load leaves the previous value in place, so a failed fetch does not blank
                // a readout already shown.
                WeatherStore.load(ctx, force = force)?.let { value = it }
                force = false
                // 30 × 60,000 ms = 1,800,000 ms, a 30-minute pause between loads.
                delay(30 * 60_000L)
            }
        }
    }

    // With permission, a tap bumps refresh to retry; without it, the tap asks for coarse location.
    if (wx == null) {
        // No weather yet — a single tap affordance to enable or reload.
        Row(
            modifier = modifier
                .clip(RoundedCornerShape(12.dp))
                .clickable(
                    onClickLabel = "Aktifkan cuaca",
                    role = Role.Button,
                    onClick = {
                        if (hasPerm.value) refresh++ // re-trigger load
                        else ask.launch(Manifest.permission.ACCESS_COARSE_LOCATION)
                    },
                )
                .padding(6.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Icon(Icons.Rounded.LocationOn, null, Modifier.size(16.dp), tint = Orbit.ice)
            Text(
                if (hasPerm.value) "MEMUAT CUACA…" else "CUACA // AKTIFKAN",
                style = mono(10.sp, weight = 600, color = Orbit.ice, spacing = 1.2.sp),
            )
        }
        // Returning here keeps the populated Column from composing without data, which is what the
        // wx!! reads below rely on.
        return
    }

    // wx is a delegated state read and cannot be smart-cast after the null check, hence the !! on
    // each use.
    val (label, icon, accent) = describe(wx!!.code, wx!!.day)
    // A tap anywhere on the readout bumps refresh, restarting the producer with a forced load.
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(12.dp))
            .clickable(onClickLabel = "Perbarui cuaca", role = Role.Button, onClick = { refresh++ })
            .padding(4.dp),
        horizontalAlignment = Alignment.End,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            Icon(icon, label, Modifier.size(26.dp), tint = accent)
            Text(
                "${wx!!.temp}°",
                style = display(30.sp, weight = 700, tracking = (-1).sp),
            )
        }
        // Uppercases with Indonesian locale rules rather than the device locale.
        Text(
            label.uppercase(Locale("id")),
            style = mono(10.sp, weight = 600, color = accent, spacing = 1.2.sp),
        )
        // A null place is dropped by listOfNotNull, so place null, hi 31, lo 24 gives "31°/24°";
        // with a place it gives "place · 31°/24°".
        Text(
            listOfNotNull(wx!!.place, "${wx!!.hi}°/${wx!!.lo}°").joinToString(" · "),
            style = mono(10.sp, color = Orbit.mist, spacing = 0.sp),
        )
    }
}
