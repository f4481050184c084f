/*
 * Stand-in for Open-Meteo's forecast API (`api.open-meteo.com/v1/forecast`): answers the variables that the request
 * names in `current=` and `daily=` for its latitude and longitude, computed from them and the clock: a mean that cools
 * away from the equator, a day curve peaking at 14.00 solar time (from the longitude), day or night by that solar time,
 * and a WMO sky code that follows the place and the date.
 */
package loopback

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler
import java.net.URLDecoder
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.roundToInt
import org.json.JSONArray
import org.json.JSONObject

object OpenMeteo : HttpHandler {
    private val SKIES = intArrayOf(0, 1, 2, 3, 45, 61, 80, 95)

    override fun handle(ex: HttpExchange) {
        if (ex.path != "/v1/forecast") return ex.reply(404, """{"error":true,"reason":"Not Found"}""", JSON)
        val q = ex.requestURI.rawQuery.orEmpty().split('&')
            .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8") }
        val lat = q["latitude"]?.toDoubleOrNull()?.takeIf { abs(it) <= 90 }
        val lon = q["longitude"]?.toDoubleOrNull()?.takeIf { abs(it) <= 180 }
        if (lat == null || lon == null) return ex.reply(400, """{"error":true,"reason":"Invalid coordinates"}""", JSON)
        val hours = System.currentTimeMillis() / 3_600_000.0
        val solar = ((hours + lon / 15) % 24 + 24) % 24
        val mean = 28 - 0.45 * abs(lat)
        val current = mapOf(
            "temperature_2m" to tenth(mean + 4 * cos((solar - 14) / 24 * 2 * PI)),
            "weather_code" to SKIES[Math.floorMod((lat * 7 + lon * 3).roundToInt() + (hours / 24).toInt(), SKIES.size)],
            "is_day" to if (solar in 6.0..18.0) 1 else 0,
        )
        val daily = mapOf("temperature_2m_max" to tenth(mean + 4), "temperature_2m_min" to tenth(mean - 4))
        val days = q["forecast_days"]?.toIntOrNull() ?: 7
        val root = JSONObject().put("latitude", lat).put("longitude", lon)
        q["current"]?.let { names -> root.put("current", JSONObject().apply { names.split(',').forEach { n -> current[n]?.let { put(n, it) } } }) }
        q["daily"]?.let { names ->
            root.put("daily", JSONObject().apply {
                names.split(',').forEach { n -> daily[n]?.let { v -> put(n, JSONArray().apply { repeat(days) { put(v) } }) } }
            })
        }
        ex.reply(200, root.toString(), JSON)
    }

    private fun tenth(v: Double) = (v * 10).roundToInt() / 10.0

    private const val JSON = "application/json"
}
