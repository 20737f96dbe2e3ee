package com.dalnetec.isptv.core

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object TimeUtils {

    fun nowSeconds(): Long = System.currentTimeMillis() / 1000L

    /**
     * Uses the default locale and time zone in effect when this object is created.
     */
    private val hourFmt = SimpleDateFormat("HH:mm", Locale.getDefault())

    /** Formatea un epoch (segundos) como "HH:mm". */
    fun clock(epochSeconds: Long): String {
        // Zero or negative epochs mean unknown and give "".
        if (epochSeconds <= 0) return ""
        return hourFmt.format(Date(epochSeconds * 1000L))
    }

    /** "13:30 - 15:00" a partir de un par de epochs. */
    fun range(startSec: Long, stopSec: Long): String {
        if (startSec <= 0 || stopSec <= 0) return ""
        return "${clock(startSec)} - ${clock(stopSec)}"
    }

    /** Minutos restantes hasta el fin, formateados: "quedan 40 min" o "quedan 1 h 20 m". */
    fun remaining(stopSec: Long): String {
        val delta = stopSec - nowSeconds()
        if (delta <= 0) return ""
        // Truncates: 4799 s gives 79 min, shown as "quedan 1 h 19 m". Under 60 s gives "termina
        // ya".
        val min = (delta / 60).toInt()
        return when {
            min >= 60 -> "quedan ${min / 60} h ${min % 60} m"
            min > 0 -> "quedan $min min"
            else -> "termina ya"
        }
    }

    fun currentClock(): String = hourFmt.format(Date())
}
