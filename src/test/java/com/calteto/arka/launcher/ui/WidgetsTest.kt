package com.calteto.arka.launcher.ui

import android.Manifest
import android.app.Application
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.BatteryManager
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import loopback.Loopback
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The home feed's widgets: the weather store over the Open-Meteo stand-in, and the battery gauge. */
@RunWith(RobolectricTestRunner::class)
class WidgetsTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()

    /**
     * Sets the network provider's last known location at the current time, which is where
     * WeatherStore looks up the device's place.
     */
    private fun locate(lat: Double, lon: Double) =
        shadowOf(ctx.getSystemService(LocationManager::class.java)).setLastKnownLocation(
            LocationManager.NETWORK_PROVIDER,
            Location(LocationManager.NETWORK_PROVIDER).apply { latitude = lat; longitude = lon; time = System.currentTimeMillis() },
        )

    @Test
    fun weatherIsFetchedForTheDevicesPlaceThenCached() = runBlocking {
        Loopback.install()
        locate(-6.2, 106.8)
        // Without the coarse-location permission nothing is fetched, and the result is null.
        assertNull(WeatherStore.load(ctx))
        shadowOf(ctx as Application).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        val jakarta = WeatherStore.load(ctx)!!
        assertEquals(29 to 21, jakarta.hi to jakarta.lo)
        assertTrue(jakarta.temp in 21..29)
        // A successful fetch is cached, and `cached` returns it without a fetch.
        assertEquals(jakarta, WeatherStore.cached(ctx))

        // Within 30 minutes the cache answers; a refresh tap forces a fetch for where the device is now.
        locate(60.0, 10.0)
        assertEquals(jakarta, WeatherStore.load(ctx))
        val oslo = WeatherStore.load(ctx, force = true)!!
        // Forcing the refresh uses the new location, so the Oslo forecast of 5/−3 comes back.
        assertEquals(5 to -3, oslo.hi to oslo.lo)
    }

    @Test
    fun batteryWarnsOnlyWhenLowAndNotCharging() {
        // Sends a sticky battery broadcast on a scale of 100 and reads the gauge that SystemStats
        // builds from it.
        fun battery(level: Int, status: Int): Gauge {
            ctx.sendStickyBroadcast(
                Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level)
                    .putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_STATUS, status),
            )
            return SystemStats.read(ctx).battery
        }
        assertFalse(battery(100, BatteryManager.BATTERY_STATUS_DISCHARGING).warn)
        assertTrue(battery(15, BatteryManager.BATTERY_STATUS_DISCHARGING).warn)
        val charging = battery(15, BatteryManager.BATTERY_STATUS_CHARGING)
        // Level 15 of scale 100 gives a fraction of 0.15, and charging labels it "Mengisi" with no
        // warning.
        assertEquals(0.15f to "Mengisi", charging.fraction to charging.label)
        assertFalse(charging.warn)
    }
}
