/*
 * Soft w×h mask. coverage() gives the share of values at least 0.5.
 */
package com.calteto.arka.launcher.miniapps.cutout

/** Mask lunak 0..1 berukuran w×h. */
class Mask(val w: Int, val h: Int, val a: FloatArray) {

    fun copy() = Mask(w, h, a.copyOf())

    fun coverage(): Float {
        var n = 0
        for (v in a) if (v >= 0.5f) n++
        return n.toFloat() / a.size
    }
}
