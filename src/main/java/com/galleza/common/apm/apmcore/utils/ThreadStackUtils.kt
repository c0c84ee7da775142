/*
 * Turns thread stack traces into readable reports and MD5 keys. buildStackReport joins the current
 * main-thread stack with the captured slow stacks under headers. The array md5 hashes the class
 * names in a bounded window of frames. format prints frames with the top skipped and the bottom
 * dropped, and can elide the middle. Both md5 functions end in ByteArray.hex, which gives an
 * uppercase hex digest.
 */
package com.galleza.common.apm.apmcore.utils

import java.security.MessageDigest
import kotlin.math.min

fun buildStackReport(currentMainStack: List<StackTraceElement>, traces: List<List<String>>): String {
    if (currentMainStack.isEmpty() && traces.isEmpty()) {
        return ""
    }

    val sb = StringBuilder()
    sb.append("下面是当前主线程栈:").append('\n')

    currentMainStack.forEach {
        sb.append(it).append('\n')
    }

    traces.forEach { stacks ->
        sb.append('\n')
        sb.append("下面是耗时超过300ms的堆栈:").append('\n')
        stacks.forEach {
            sb.append(it).append('\n')
        }
    }
    return sb.toString()
}

fun Array<StackTraceElement>?.md5(skipCount: Int = 2, dropCount: Int = 2, extra: String? = null): String {
    return this?.let {
        // A null array, or one shorter than dropCount, yields an empty string.
        if (it.size < dropCount) {
            ""
        } else {
            val builder = StringBuilder()
            var start = skipCount
            // The window runs from skipCount up to size minus dropCount, capped at 100; with 10
            // frames and the defaults it covers indices 2 to 7.
            var max = min(it.size - dropCount, 100)

            // nothing left after skipping: hash from the top of the stack instead
            if (max <= skipCount) {
                max = min(it.size, 100)
                start = 0
            }

            for (index in (start until max)) {
                builder.append(it[index].className)
            }

            if (!extra.isNullOrEmpty()) {
                builder.append(extra)
            }

            builder.toString().md5()
        }
    } ?: ""
}

fun Array<StackTraceElement>?.format(skipCount: Int = 2, dropCount: Int = 2, truncate: Boolean = false): String? {
    val length = this?.size ?: 0

    // More than twice dropCount frames are required, so with the default of 2 a stack of 4 or
    // fewer frames returns null.
    if (this != null && length > dropCount * 2) {
        val builder = StringBuilder()
        val max = length - dropCount

        // With 200 frames and the defaults, the output holds indices 2 to 49, then the marker,
        // then indices 150 to 197.
        if (truncate && max - dropCount > 100) {
            for (index in (skipCount until (min(length, 50)))) {
                builder.append(this[index].toString()).append('\n')
            }

            builder.append("... ...").append('\n')

            for (index in (length - 50 until max)) {
                builder.append(this[index]).append('\n')
            }
        } else {
            // Output stops dropCount before min(length, 100), so with the defaults a long stack is
            // cut after index 97.
            for (index in (skipCount until (min(length, 100) - dropCount))) {
                builder.append(this[index].toString()).append('\n')
            }
        }
        return builder.toString()
    }
    return null
}

fun ByteArray.hex(): String {
    // Each byte becomes two uppercase hex digits, so the byte -1 prints as FF.
    return joinToString("") { "%02X".format(it) }
}

fun String.md5(): String {
    return MessageDigest.getInstance("MD5")
            .digest(toByteArray(Charsets.UTF_8)).hex()
}
