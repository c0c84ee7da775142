/*
 * Renders a key/value pair as a JSON-like fragment, quoting strings, recursing into maps as braced
 * entries, and using toString for other values.
 */
package com.galleza.common.apm.apmcore.utils

@Suppress("UNCHECKED_CAST")
fun Pair<String, Any>.formatJsonEntry(): String {
    val formattedValue = when (val value = second) {
        is String -> "\"$value\""
        is Map<*, *> ->
            (value as Map<String, Any>).toList().joinToString(prefix = "{", postfix = "}", separator = ", ") {
                it.formatJsonEntry()
            }
        else -> value.toString()
    }
    return "\"${first}\": $formattedValue"
}
