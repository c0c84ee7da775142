/*
 * Formats millisecond timestamps as date-time strings with two lazily built patterns, and converts
 * a Date to epoch seconds.
 */
package com.galleza.common.apm.apmcore.utils

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

val sdfDateTimeMs = lazy {
    SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.CHINA)
}

val sdfDateTime = lazy {
    SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA)
}

fun formatDateTime(timestamp: Long): String {
    return sdfDateTime.value.format(timestamp)
}

fun formatDateTimeMs(timestamp: Long): String {
    return sdfDateTimeMs.value.format(timestamp)
}

// Drops the last three digits of the millisecond time
fun toEpochSeconds(date: Date): Long {
    val raw = date.time.toString()
    // For example, time 12345678 gives 12345, and any value of three or fewer characters gives 0.
    return if (raw.length > 3) raw.substring(0, raw.length - 3).toLong() else 0
}
