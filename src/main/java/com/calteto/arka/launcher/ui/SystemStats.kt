package com.calteto.arka.launcher.ui

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import android.os.Environment
import android.os.StatFs
import java.io.File

/**
 * Membaca beban sistem dari /sys dan API sistem (TANPA internet).
 * Setiap pembacaan dijaga: kalau satu sumber gagal, yang lain tetap jalan,
 * bukan crash seluruh widget.
 */
object SystemStats {

    private val cpuDir = File("/sys/devices/system/cpu")

    /**
     * CPU: proksi berupa rasio frekuensi saat ini terhadap rentang min–max,
     * dirata-rata ke semua core.
     * 0%  = semua core di frekuensi minimum.
     * 100% = semua core di frekuensi maksimum.
     */
    private fun cpu(): Gauge {
        // Only numbered core folders match, so cpufreq and cpuidle are skipped; an unreadable
        // folder gives no cores.
        val cores = cpuDir.listFiles { f -> f.name.matches(Regex("cpu\\d+")) }.orEmpty()
        var sum = 0f
        var top: Long = 0
        var used = 0

        for (core in cores) {
            val f = File(core, "cpufreq")
            // A core without a readable max frequency is left out of the average entirely.
            val hi = read(f, "cpuinfo_max_freq") ?: continue   // kHz
            val lo = read(f, "cpuinfo_min_freq") ?: 0L         // kHz
            // A missing current frequency counts as idle, adding 0 for that core.
            val cur = read(f, "scaling_cur_freq") ?: lo        // kHz
            // Example: lo 300000, hi 2000000, cur 1150000 gives 0.5; hi equal to lo divides by 1,
            // and the clamp keeps 0..1.
            sum += ((cur - lo).toFloat() / (hi - lo).coerceAtLeast(1)).coerceIn(0f, 1f)
            if (cur > top) top = cur   // frekuensi tertinggi yang TERPAKAI
            used++
        }
        // With no readable core the fraction is unknown rather than 0.
        if (used == 0) return Gauge(null, "—")
        // top is in kHz, so 2400000 shows as "2.4 GHz".
        return Gauge(
            fraction = sum / used,
            label = String.format("%.1f GHz", top / 1_000_000f),
        )
    }

    /** RAM: pakai API publik — total vs tersedia. */
    private fun ram(context: Context): Gauge {
        val am = context.getSystemService(ActivityManager::class.java)
        val mi = ActivityManager.MemoryInfo().also(am::getMemoryInfo)
        val used = (mi.totalMem - mi.availMem).toFloat()
        return Gauge(
            fraction = used / mi.totalMem,
            label = String.format("%.1f/%.0fGB", used / 1e9f, mi.totalMem / 1e9f),
        )
    }

    /** Penyimpanan: partisi /data via StatFs. */
    private fun storage(): Gauge {
        val st = StatFs(Environment.getDataDirectory().path)
        val total = st.totalBytes
        val used = total - st.availableBytes
        return Gauge(
            fraction = used.toFloat() / total,
            label = String.format("%.0fGB sisa", st.availableBytes / 1e9f),
        )
    }

    /** Baterai + suhu. */
    private fun battery(context: Context): Gauge {
        // A null receiver registers nothing and returns the last sticky battery intent.
        val bi = context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
            ?: return Gauge(null, "—")
        // A missing level gives a negative ratio, which becomes a null fraction below.
        val pct = bi.getIntExtra(BatteryManager.EXTRA_LEVEL, -1).toFloat() /
                bi.getIntExtra(BatteryManager.EXTRA_SCALE, 100)
        val status = bi.getIntExtra(BatteryManager.EXTRA_STATUS, -1)
        val charging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
                status == BatteryManager.BATTERY_STATUS_FULL
        // EXTRA_TEMPERATURE dalam persepuluhan derajat; −1 kalau tidak ada.
        val tempTenthsC = bi.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1)
        // Charging takes priority over temperature in the label.
        val label = when {
            charging -> "Mengisi"
            tempTenthsC > 0 -> String.format("%.0f°C", tempTenthsC / 10f)
            else -> "—"
        }
        return Gauge(
            fraction = if (pct >= 0f) pct else null,
            label = label,
            warn = pct in 0f..0.20f && !charging,
        )
    }

    /** Baca semua beban sekaligus. */
    fun read(context: Context): SystemLoad {
        // Each source is caught on its own, so one failure shows "—" only for that gauge.
        val cpu = runCatching { cpu() }.getOrElse { Gauge(null, "—") }
        val ram = runCatching { ram(context) }.getOrElse { Gauge(null, "—") }
        val sto = runCatching { storage() }.getOrElse { Gauge(null, "—") }
        val bat = runCatching { battery(context) }.getOrElse { Gauge(null, "—") }
        return SystemLoad(cpu, ram, sto, bat)
    }

    /**
     * Any missing file or non-numeric content gives null.
     */
    private fun read(dir: File, name: String): Long? =
        runCatching { File(dir, name).readText().trim().toLong() }.getOrNull()
}
