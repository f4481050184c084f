package com.calteto.arka.launcher.ui

import android.Manifest
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import java.util.concurrent.Executors
import kotlin.coroutines.resume
import kotlin.math.roundToInt

/**
 * Cuaca untuk widget jam. Sumber: Open-Meteo (forecast, tanpa API key).
 * Lokasi dari last-known antar-provider; kalau tak ada yang fresh, minta satu
 * fix baru dari provider network/fused.
 * Kalau tak ada permission / tak ada fix / offline → kembalikan cache lama (boleh null),
 * tanpa crash (fetch di-wrap runCatching, I/O di Dispatchers.IO).
 */
object WeatherStore {

    private const val TTL = 30 * 60_000L   // hasil cache dianggap fresh 30 menit

    fun hasPermission(context: Context) =
        context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED

    private fun prefs(context: Context) =
        context.getSharedPreferences("weather", Context.MODE_PRIVATE)

    /** Data tersimpan dari fetch terakhir — instan, dipakai sebelum jaringan. */
    fun cached(context: Context): Weather? = runCatching {
        // A missing key or malformed JSON makes runCatching yield null rather than throwing.
        val raw = prefs(context).getString("last", null) ?: return null
        val o = JSONObject(raw)
        Weather(o.getInt("t"), o.getInt("c"), o.getBoolean("d"), o.getInt("hi"), o.getInt("lo"),
            o.optString("p").takeIf { it.isNotEmpty() }, o.getLong("at"))
    }.getOrNull()

    /**
     * Cuaca terkini: pakai cache kalau masih fresh, selain itu fetch Open-Meteo
     * pakai lokasi dari [location]. Kalau tak ada izin / tak ada fix / offline →
     * kembalikan cache lama (boleh null) tanpa crash.
     */
    suspend fun load(context: Context, force: Boolean = false): Weather? = withContext(Dispatchers.IO) {
        val cached = cached(context)
        // A forced load skips only this freshness check; every later failure still falls back to
        // the stale cache.
        if (!force && cached != null && System.currentTimeMillis() - cached.at < TTL) return@withContext cached
        if (!hasPermission(context)) return@withContext cached
        val loc = location(context) ?: return@withContext cached
        val fresh = runCatching { fetch(context, loc) }.getOrNull() ?: return@withContext cached
        save(context, fresh)
        fresh
    }

    /**
     * Lokasi terkini: last-known terbaru dari semua provider kalau umurnya < 3 jam,
     * selain itu satu fix baru dari network/fused (maks. 10 detik).
     */
    private suspend fun location(context: Context): Location? {
        val lm = context.getSystemService(LocationManager::class.java)
        val fresh = 3 * 60 * 60_000L
        // A provider that throws here is skipped, so one failing provider cannot abort the search.
        val best = lm.allProviders.mapNotNull { runCatching { lm.getLastKnownLocation(it) }.getOrNull() }
            .maxByOrNull { it.time }
        if (best != null && System.currentTimeMillis() - best.time < fresh) return best
        // Belum ada fix fresh di cache sistem. Minta SATU fix via getCurrentLocation
        // pada provider pertama yang aktif; hasil dikirim di executor, dan
        // withTimeoutOrNull cegah menggantung bila tanpa fix (mis. di dalam ruangan).
        val provider = listOf(LocationManager.NETWORK_PROVIDER, LocationManager.FUSED_PROVIDER)
            .firstOrNull { runCatching { lm.isProviderEnabled(it) }.getOrDefault(false) }
        val current = provider?.let {
            withTimeoutOrNull(10_000) {
                suspendCancellableCoroutine<Location?> { cont ->
                    val exec = Executors.newSingleThreadExecutor()
                    lm.getCurrentLocation(it, null, exec) { loc ->
                        exec.shutdown()
                        // After the timeout cancels the coroutine, a late callback is dropped
                        // instead of resuming twice.
                        if (cont.isActive) cont.resume(loc)
                    }
                }
            }
        }
        // A stale last-known fix beats none; null here makes load return the cache.
        return current ?: best   // fix baru; kalau tak ada, pakai last-known walau sudah lama
    }

    private fun fetch(context: Context, loc: Location): Weather {
        val url = "https://api.open-meteo.com/v1/forecast" +
            "?latitude=${"%.2f".format(Locale.US, loc.latitude)}&longitude=${"%.2f".format(Locale.US, loc.longitude)}" +
            "&current=temperature_2m,weather_code,is_day" +
            "&daily=temperature_2m_max,temperature_2m_min" +
            "&timezone=auto&forecast_days=1"
        val body = (URL(url).openConnection() as HttpURLConnection).run {
            connectTimeout = 8000; readTimeout = 8000
            // A non-2xx response throws on inputStream, which load turns into the cached result.
            try { inputStream.bufferedReader().readText() } finally { disconnect() }
        }
        val root = JSONObject(body)
        val cur = root.getJSONObject("current")
        val daily = root.getJSONObject("daily")
        // Nama kota (reverse-geocode, best-effort — gagal → null, tak fatal)
        val city = runCatching {
            Geocoder(context, Locale("id")).getFromLocation(loc.latitude, loc.longitude, 1)
                ?.firstOrNull()?.let { it.locality ?: it.subAdminArea ?: it.adminArea }
        }.getOrNull()
        return Weather(
            temp = cur.getDouble("temperature_2m").roundToInt(),
            code = cur.getInt("weather_code"),
            day = cur.optInt("is_day", 1) == 1,
            hi = daily.getJSONArray("temperature_2m_max").getDouble(0).roundToInt(),
            lo = daily.getJSONArray("temperature_2m_min").getDouble(0).roundToInt(),
            place = city?.removePrefix("Kota ")?.removePrefix("Kabupaten ")?.removePrefix("Kecamatan "),
            at = System.currentTimeMillis(),
        )
    }

    private fun save(context: Context, w: Weather) {
        // Keys must match those read in cached(); a null place is stored as "" and read back as
        // null.
        prefs(context).edit().putString("last", JSONObject()
            .put("t", w.temp).put("c", w.code).put("d", w.day)
            .put("hi", w.hi).put("lo", w.lo).put("p", w.place ?: "")
            .put("at", w.at).toString()).apply()
    }
}
