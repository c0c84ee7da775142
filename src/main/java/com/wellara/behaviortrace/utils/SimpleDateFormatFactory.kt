/*
 * Builds a new formatter on each call, with a year/month/day, 24-hour time pattern in the Chinese
 * locale, so callers never share one.
 */
package com.wellara.behaviortrace.utils

import java.text.SimpleDateFormat
import java.util.Locale

object SimpleDateFormatFactory : () -> SimpleDateFormat {
    override fun invoke(): SimpleDateFormat {
        return SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.CHINA)
    }
}
